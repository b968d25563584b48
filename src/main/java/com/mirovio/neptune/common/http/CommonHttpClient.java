/*
 * An HTTP client on Apache HttpClient, set up through the nested builder. sendHttpRequest builds a
 * new Apache client for each call from the stored timeouts, SSL mode and bearer settings, reads
 * the whole answer into a ResponseEntity and closes everything. validateResponse is the separate
 * step callers use to turn a non-2xx answer into an exception. The settings are plain fields with
 * no synchronization, so changing them while other threads send requests is not coordinated.
 */
package com.mirovio.neptune.common.http;

import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client on Apache HttpClient. A client is built for each request, so one instance may be
 * shared by several threads once its SSL mode is set.
 */
public class CommonHttpClient {
    /**
     * Timeouts are in milliseconds; left unset they stay 0, which Apache HttpClient treats as no
     * timeout.
     */
    private int connectionTimeOut;
    private int socketTimeOut;
    /**
     * When null, the Apache builder's default TLS setup is used.
     */
    private SSLMode sslMode;
    private AuthorizationMethod authorizationMethod;
    /**
     * Read only when authorizationMethod is BEARER.
     */
    private String accessToken;

    /**
     * Sends the payload as the body whenever there is one, whatever the method. I/O failures are
     * thrown as UncheckedIOException.
     */
    public ResponseEntity sendHttpRequest(String url, String payload, HttpMethod method, Map<String, String> headers) {
        // The enum constant's name is used as the HTTP verb, so HttpMethod.PATCH is sent as
        // "PATCH".
        RequestBuilder request = RequestBuilder.create(method.name()).setUri(url)
                .setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeOut).setSocketTimeout(socketTimeOut).build());
        if (headers != null) {
            // addHeader appends rather than replaces, so a caller's own Authorization header would
            // be sent next to the bearer one.
            headers.forEach(request::addHeader);
        }
        if (authorizationMethod == AuthorizationMethod.BEARER) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
        if (payload != null) {
            // The body is encoded as UTF-8, for any method, including GET.
            request.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
        }
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (sslMode == SSLMode.CERT) {
            // createSystemDefault builds the context from the javax.net.ssl key store and trust
            // store system properties.
            builder.setSSLContext(SSLContexts.createSystemDefault());
        }
        // The body is read inside the try, before the response and client are closed.
        try (CloseableHttpClient client = builder.build();
                CloseableHttpResponse response = client.execute(request.build())) {
            HttpEntity entity = response.getEntity();
            return new ResponseEntity(response.getStatusLine().getStatusCode(),
                    entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // I/O failures become unchecked, so callers need no throws clause; the URL is kept in
            // the message.
            throw new UncheckedIOException("Request to " + url + " failed", e);
        }
    }

    /**
     * Throws when the status is not 2xx.
     */
    public void validateResponse(ResponseEntity entity) {
        // Only 200 to 299 pass; 199 and 302 both throw, with the body in the message for
        // diagnosis.
        if (entity.getStatusCode() < 200 || entity.getStatusCode() >= 300) {
            throw new IllegalStateException("HTTP status " + entity.getStatusCode() + ": " + entity.getBody());
        }
    }

    /**
     * Can be called after build, because the builder returns the very instance it set up.
     */
    public void setSslMode(SSLMode sslMode) {
        this.sslMode = sslMode;
    }

    public static class CommonHttpClientBuilder {
        /**
         * build returns this same instance, so builder calls made after build still change the
         * client already handed out.
         */
        private final CommonHttpClient client = new CommonHttpClient();

        public CommonHttpClientBuilder connectionTimeOut(int connectionTimeOut) {
            client.connectionTimeOut = connectionTimeOut;
            return this;
        }

        public CommonHttpClientBuilder socketTimeOut(int socketTimeOut) {
            client.socketTimeOut = socketTimeOut;
            return this;
        }

        public CommonHttpClientBuilder sslMode(SSLMode sslMode) {
            client.sslMode = sslMode;
            return this;
        }

        public CommonHttpClientBuilder authorizationMethod(AuthorizationMethod authorizationMethod) {
            client.authorizationMethod = authorizationMethod;
            return this;
        }

        public CommonHttpClientBuilder accessToken(String accessToken) {
            client.accessToken = accessToken;
            return this;
        }

        public CommonHttpClient build() {
            return client;
        }
    }
}
