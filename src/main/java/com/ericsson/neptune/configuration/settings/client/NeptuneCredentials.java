package com.ericsson.neptune.configuration.settings.client;

import com.ericsson.neptune.security.NeptunePrincipal;

import java.security.Principal;

/**
 * Finds the credentials that a principal carries.
 */
public final class NeptuneCredentials {

    private NeptuneCredentials() {
    }

    /**
     * The OAuth2 access token of a principal made by the SSO filter; null for any other principal.
     */
    public static String getOAuth2Token(Principal principal) {
        return principal instanceof NeptunePrincipal ? ((NeptunePrincipal) principal).getToken() : null;
    }
}
