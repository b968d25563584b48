/*
 * Wraps URLEncoder so that callers get an unchecked IllegalArgumentException for an unknown
 * charset name instead of the checked exception.
 */
package com.ericsson.neptune.security.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * URL-encodes a value as application/x-www-form-urlencoded in the given charset.
     */
    public static String encodeURL(String value, String encoding) {
        try {
            // The result uses form encoding, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
