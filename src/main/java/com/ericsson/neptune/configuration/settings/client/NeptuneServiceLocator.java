package com.ericsson.neptune.configuration.settings.client;

/**
 * Locates the CMS server. The base URLs are read from the system properties
 * neptune.ssl.base.url (routes that use the SSL certificate) and neptune.base.url (the rest).
 */
public final class NeptuneServiceLocator {

    private NeptuneServiceLocator() {
    }

    public static String baseURL(boolean useSSLCert) {
        return useSSLCert ? System.getProperty("neptune.ssl.base.url", "https://app:8443")
                : System.getProperty("neptune.base.url", "http://app:8080");
    }
}
