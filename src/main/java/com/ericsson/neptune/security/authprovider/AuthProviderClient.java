/*
 * Calls the SSO provider over one certificate-mode HTTP client. validateToken sends a token to the
 * configured validate URL and maps the JSON answer to a TokenInfo. requestAccessToken posts a
 * form-encoded map to a token endpoint and returns the JSON object it gets back. Both methods
 * catch every exception, log it and return a neutral result, either an invalid TokenInfo or an
 * empty map, so callers only have to check that result. setValidateUrl must be called before
 * validateToken.
 */
package com.ericsson.neptune.security.authprovider;

import com.ericsson.neptune.security.util.EncodingUtils;
import com.ericsson.neptune.security.util.HttpURLUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.SSLMode;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Calls the SSO provider: token validation and the authorization code exchange.
 */
public class AuthProviderClient {
    private static final Logger logger = Logger.getLogger(AuthProviderClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One client serves every call; SSLMode.CERT makes it present the client certificate
     * configured through the javax.net.ssl system properties.
     */
    private final CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder().sslMode(SSLMode.CERT).build();
    private String validateUrl;

    public void setValidateUrl(String validateUrl) {
        this.validateUrl = validateUrl;
    }

    /**
     * What the provider answers for the token; not valid when the provider can't be asked.
     */
    public TokenInfo validateToken(String token, HttpServletRequest request) {
        try {
            // The token is added to the query as access_token and URL-encoded; the separator is
            // '&' when validateUrl already has a query and '?' otherwise.
            ResponseEntity response = httpClient.sendHttpRequest(
                    HttpURLUtil.appendParameterToRequestUrl(validateUrl, "access_token", token), null, HttpMethod.GET,
                    ImmutableMap.of("Accept", "application/json"));
            // A status outside 2xx throws here, so only a successful body reaches the JSON
            // mapping, and a failure falls into the catch.
            httpClient.validateResponse(response);
            return MAPPER.readValue(response.getBody(), TokenInfo.class);
        } catch (Exception e) {
            logger.error("Token validation at " + validateUrl + " failed", e);
            // The fallback is invalid, has a null user name and a zero lifetime, so a caller that
            // only checks isValid rejects the token.
            return new TokenInfo(false, null, 0);
        }
    }

    /**
     * Posts the form to the token endpoint and returns its JSON answer; empty when that fails.
     */
    public Map<String, Object> requestAccessToken(String tokenUri, Map<String, String> parameters) {
        // Only values are encoded, not keys. For example, {grant_type=authorization_code, code=a
        // b} becomes "grant_type=authorization_code&code=a+b", with pairs in the map's iteration
        // order.
        String form = parameters.entrySet().stream()
                .map(e -> e.getKey() + "=" + EncodingUtils.encodeURL(e.getValue(), StandardCharsets.UTF_8.name()))
                .collect(Collectors.joining("&"));
        try {
            ResponseEntity response = httpClient.sendHttpRequest(tokenUri, form, HttpMethod.POST, ImmutableMap.of(
                    "Content-Type", "application/x-www-form-urlencoded", "Accept", "application/json"));
            httpClient.validateResponse(response);
            return MAPPER.readValue(response.getBody(), new TypeReference<Map<String, Object>>() { });
        } catch (Exception e) {
            logger.error("Access token request to " + tokenUri + " failed", e);
            // Network errors, non-2xx statuses and unparsable JSON all end here with an empty map,
            // never null.
            return Collections.emptyMap();
        }
    }
}
