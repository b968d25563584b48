package com.mirovio.neptune.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

/**
 * Provides utilities for handling Blob content.
 */
public final class BlobContentUtility {

    /** URL content prefix */
    public static final String URL_CONTENT_PREFIX = "/content/";
    /** Param file type on the URL */
    public static final String PARAM_FILETYPE = "fileType";
    /** Param response type on the URL */
    public static final String PARAM_RESPONSETYPE = "responseType";
    /** Blob for File Type */
    public static final String FILETYPE_BLOB = "BLOB";
    /** Base64 for Response type */
    public static final String RESPONSETYPE_BASE64 = "BASE64";

    /**
     * Lowercase on purpose, because isBlob lowercases the source before comparing.
     */
    private static final String PREFIX_HTTP = "http://";
    private static final String PREFIX_HTTPS = "https://";

    private BlobContentUtility() {
    }

    /**
     * Check if the source is an http or https URL (case-insensitive).
     *
     * @param captionSource source location
     * @return true if blob, false other
     */
    public static boolean isBlob(String captionSource) {
        // Null and empty both count as not a blob.
        if (StringUtils.isEmpty(captionSource)) {
            return false;
        }

        captionSource = captionSource.toLowerCase();

        return captionSource.startsWith(PREFIX_HTTP) || captionSource.startsWith(PREFIX_HTTPS);
    }

    /**
     * Rebuild URL to include "/content/{base64 encoded URL}?fileType=BLOB"
     *
     * @param url non-encoded URL.
     * @return new URL including "/content/{base64 encoded URL}?fileType=BLOB"
     */
    public static String rebuildURL(String url) {
        String newURL;

        // Encoding comes first so the source URL's '/', '?' and '&' cannot break the path or
        // query. For "ab" the result is "/content/YWI=?fileType=BLOB".
        newURL = base64Encoding(url);
        newURL = startWithContent(newURL);
        newURL = appendWithBlobParameter(newURL);

        return newURL;
    }

    /**
     * Rebuild URL to include "/content/{base64 encoded URL}?fileType=BLOB&responseType=BASE64"
     *
     * @param url non-encoded URL.
     * @return new URL including "/content/{base64 encoded URL}?fileType=BLOB&responseType=BASE64"
     */
    public static String rebuildURLWithReturnTypeBase64(String url) {
        String newURL;

        // The result already has a '?' query, so the response type must be appended with '&'.
        newURL = rebuildURL(url);
        newURL = appendWithReturnType(newURL);

        return newURL;
    }

    /**
     * The URL-safe alphabet uses '-' and '_' instead of '+' and '/', but keeps '=' padding. A null
     * url throws NullPointerException.
     */
    private static String base64Encoding(String url) {
        return Base64.getUrlEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    private static String startWithContent(String url) {
        return new StringBuilder(URL_CONTENT_PREFIX).append(url).toString();
    }

    private static String appendWithBlobParameter(String url) {
        return new StringBuilder(url).append("?")
                .append(PARAM_FILETYPE)
                .append("=")
                .append(FILETYPE_BLOB)
                .toString();
    }

    private static String appendWithReturnType(String url) {
        return new StringBuilder(url).append("&")
                .append(PARAM_RESPONSETYPE)
                .append("=")
                .append(RESPONSETYPE_BASE64)
                .toString();
    }
}
