/*
 * A Principal built from a validated token; it keeps the user name the provider reported and the
 * raw token, and fixes an absolute expiry time when it is created.
 */
package com.ericsson.neptune.security;

import com.ericsson.neptune.security.authprovider.TokenInfo;

import java.security.Principal;

/**
 * The user that the SSO provider validated, with the access token and when it expires.
 */
public class NeptunePrincipal implements Principal {
    private final String name;
    private final String token;
    private final long expiresAt;

    public NeptunePrincipal(TokenInfo tokenInfo, String token) {
        this.name = tokenInfo.getUsername();
        this.token = token;
        // expires_in is in seconds, so 60 gives now plus 60000 ms; the 1000L keeps the product in
        // long arithmetic.
        this.expiresAt = System.currentTimeMillis() + tokenInfo.getExpiresIn() * 1000L;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        // The token counts as expired from the exact millisecond of expiresAt onward.
        return System.currentTimeMillis() >= expiresAt;
    }
}
