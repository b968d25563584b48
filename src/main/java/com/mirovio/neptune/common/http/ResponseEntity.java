/*
 * An immutable pair of status code and body text that CommonHttpClient returns; the body is null
 * when the answer had no entity.
 */
package com.mirovio.neptune.common.http;

/**
 * Status and body of an HTTP answer.
 */
public class ResponseEntity {
    private final int statusCode;
    private final String body;

    public ResponseEntity(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
