/*
 * An immutable result of a token validation that Jackson builds through the annotated constructor.
 * Unknown JSON fields are ignored, and a field missing from the JSON gets its Java default: false,
 * null or 0.
 */
package com.ericsson.neptune.security.authprovider;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the provider's validate URL answers for a token: {"valid", "username", "expires_in"
 * (seconds)}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenInfo {
    private final boolean valid;
    private final String username;
    private final long expiresIn;

    /**
     * Jackson matches JSON keys to these JsonProperty names, so the snake_case key expires_in
     * fills expiresIn.
     */
    @JsonCreator
    public TokenInfo(@JsonProperty("valid") boolean valid, @JsonProperty("username") String username,
            @JsonProperty("expires_in") long expiresIn) {
        this.valid = valid;
        this.username = username;
        this.expiresIn = expiresIn;
    }

    public boolean isValid() {
        return valid;
    }

    public String getUsername() {
        return username;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    @Override
    public String toString() {
        // Meant for logs; it carries the user name and lifetime but no token.
        return "TokenInfo[valid=" + valid + ", username=" + username + ", expires_in=" + expiresIn + "]";
    }
}
