package com.mirovio.neptune.common.http;

/**
 * TLS set-up of a {@link CommonHttpClient}. Without a mode the library's default TLS is used.
 */
public enum SSLMode {
    /**
     * Presents the client certificate of the key store named by the javax.net.ssl.keyStore* system
     * properties and trusts javax.net.ssl.trustStore.
     */
    CERT
}
