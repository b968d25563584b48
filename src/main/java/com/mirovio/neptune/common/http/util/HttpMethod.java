package com.mirovio.neptune.common.http.util;

/**
 * The standard HTTP methods, named as they are sent.
 */
public enum HttpMethod {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
