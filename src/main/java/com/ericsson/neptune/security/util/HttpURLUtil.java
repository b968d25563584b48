package com.ericsson.neptune.security.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * URL helpers. Query strings are parsed and built without decoding or encoding their values.
 */
public final class HttpURLUtil {

    private HttpURLUtil() {
    }

    /**
     * "scheme://host[:port]" of a URL, or null when it is not a valid URL.
     */
    public static String buildBaseURL(String url) {
        try {
            URL parsed = new URL(url);
            return parsed.getProtocol() + "://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean isValidURL(String url) {
        return buildBaseURL(url) != null;
    }

    /**
     * True when the URL starts with a scheme, such as "https://".
     */
    public static boolean isAbsoluteURL(String url) {
        return url != null && url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    }

    /**
     * Appends name=value, the value URL-encoded, to the URL's query.
     */
    public static String appendParameterToRequestUrl(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + EncodingUtils.encodeURL(value, StandardCharsets.UTF_8.name());
    }

    /**
     * The query's parameters in their order, as a map that may be changed; empty for no query.
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(query)) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
                }
            }
        }
        return params;
    }

    public static String buildQueryString(Map<String, String> params) {
        return params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }
}
