package com.mirovio.neptune.common.http;

/**
 * How a {@link CommonHttpClient} authorizes its requests.
 */
public enum AuthorizationMethod {
    /**
     * Each request carries "Authorization: Bearer &lt;accessToken&gt;".
     */
    BEARER
}
