package com.ericsson.neptune.security.filter.helper;

import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.filter.BaseSecurityFilter;
import com.ericsson.neptune.security.util.HttpURLUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.SSLMode;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Hands a component's cookies to the portal after a login, and in the portal caches them under the
 * user's token so that a logout at the portal logs the user out of each component too. The JSON
 * posted to the portal's SSO web service: {"componentName", "token", "logoutUrl", "cookies":
 * {name: value}}.
 */
public class CookieCacheManager {
    private static final Logger logger = Logger.getLogger(CookieCacheManager.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AuthProviderClient providerClient;
    private final boolean isNeptune;
    private final String neptuneSsoWebserviceUrl;
    private final String componentName;
    /** the path of the portal's SSO web service URL; null when there is none */
    private final String webservicePath;
    private final CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder().sslMode(SSLMode.CERT).build();
    /** token, then component name, to what the component posted */
    private final Map<String, Map<String, JsonNode>> cache = new ConcurrentHashMap<>();

    public CookieCacheManager(AuthProviderClient providerClient, boolean isNeptune, String neptuneSsoWebserviceUrl,
            String componentName) {
        this.providerClient = providerClient;
        this.isNeptune = isNeptune;
        this.neptuneSsoWebserviceUrl = neptuneSsoWebserviceUrl;
        this.componentName = componentName;
        this.webservicePath = neptuneSsoWebserviceUrl == null ? null : URI.create(neptuneSsoWebserviceUrl).getPath();
    }

    /**
     * In the portal, takes a component's post to the SSO web service: caches its cookies when the
     * provider finds its token valid. True when the request was such a post, and so is answered.
     */
    public boolean storeCookieInCache(HttpServletRequest request) throws IOException {
        if (!isNeptune || webservicePath == null || !webservicePath.equals(request.getRequestURI())) {
            return false;
        }
        JsonNode json = MAPPER.readTree(request.getReader());
        String token = json.path("token").asText();
        if (providerClient.validateToken(token, request).isValid()) {
            cache.computeIfAbsent(token, t -> new ConcurrentHashMap<>()).put(json.path("componentName").asText(), json);
            logger.debug("Cached the cookies of component " + json.path("componentName").asText());
        } else {
            logger.warn("Cookies posted with an invalid token were not cached");
        }
        return true;
    }

    /**
     * In a component, posts this component's name, the user's token, its logout URL and the
     * request's cookies to the portal's SSO web service.
     */
    public void sendCookieJsonToNeptune(HttpServletRequest request) {
        if (isNeptune || neptuneSsoWebserviceUrl == null) {
            return;
        }
        ObjectNode json = MAPPER.createObjectNode();
        json.put("componentName", componentName);
        json.put("token", request.getParameter("access_token"));
        json.put("logoutUrl", HttpURLUtil.buildBaseURL(request.getRequestURL().toString()) + request.getContextPath()
                + BaseSecurityFilter.LOGOUT_PATH);
        ObjectNode cookies = json.putObject("cookies");
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        try {
            httpClient.validateResponse(httpClient.sendHttpRequest(neptuneSsoWebserviceUrl, json.toString(),
                    HttpMethod.POST, ImmutableMap.of("Content-Type", "application/json")));
        } catch (RuntimeException e) {
            logger.error("Cannot hand the cookies to " + neptuneSsoWebserviceUrl, e);
        }
    }

    /**
     * In the portal, sends each component cached under the token its logout request with its
     * cookies, then forgets them.
     */
    public void sendLogoutRequest(String token, HttpSession session) {
        Map<String, JsonNode> components = cache.remove(token);
        if (components == null) {
            return;
        }
        for (JsonNode component : components.values()) {
            StringJoiner cookies = new StringJoiner("; ");
            component.path("cookies").fields().forEachRemaining(c -> cookies.add(c.getKey() + "=" + c.getValue().asText()));
            try {
                httpClient.sendHttpRequest(component.path("logoutUrl").asText(), null, HttpMethod.GET,
                        ImmutableMap.of("Cookie", cookies.toString()));
            } catch (RuntimeException e) {
                logger.error("Logout of component " + component.path("componentName").asText() + " failed", e);
            }
        }
    }
}
