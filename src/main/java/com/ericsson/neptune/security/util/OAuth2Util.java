package com.ericsson.neptune.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Carries the URL that a login started from through the OAuth2 state parameter.
 */
public final class OAuth2Util {
    private static final String SEPARATOR = "|";

    private OAuth2Util() {
    }

    /**
     * One URL-safe value holding the random state and the callback URL.
     */
    public static String encodeStateWithCallbackURL(String state, String callbackUrl) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((state + SEPARATOR + callbackUrl).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The callback URL from an encoded state, or the default URL when the state does not decode.
     */
    public static String getCallbackURLFromStateParameter(String encodedState, String defaultUrl) {
        try {
            String state = new String(Base64.getUrlDecoder().decode(encodedState), StandardCharsets.UTF_8);
            int separator = state.indexOf(SEPARATOR);
            return separator < 0 ? defaultUrl : state.substring(separator + 1);
        } catch (IllegalArgumentException e) {
            return defaultUrl;
        }
    }
}
