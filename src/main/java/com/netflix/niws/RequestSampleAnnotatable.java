/*
 * Immutable record of one sampled request, built through Builder and read back through the
 * annotated getters. Every value is a string except the timestamp, which is in milliseconds since
 * the epoch.
 */
package com.netflix.niws;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.messaging.ConsumerStorageType;

/**
 * A sampled incoming request, logged as a REQUEST_SAMPLE event so that the request can be
 * replayed: its method, path, query string, headers and when it came.
 */
@Resource(type = ConsumerStorageType.DB, name = "REQUEST_SAMPLE")
public final class RequestSampleAnnotatable implements Annotatable {

    private static final long serialVersionUID = 1L;

    private final String method;
    private final String path;
    private final String queryString;
    private final String headers;
    private final long timestamp;

    /**
     * Setters return the builder for chaining. Fields left unset stay null, and build may be
     * called more than once, each time giving an independent object.
     */
    public static class Builder {
        private String method;
        private String path;
        private String queryString;
        private String headers;
        /**
         * Defaults to the time the builder was created, not the time build is called;
         * timestamp(long) overrides it.
         */
        private long timestamp = System.currentTimeMillis();

        public Builder method(String value) {
            method = value;
            return this;
        }

        public Builder path(String value) {
            path = value;
            return this;
        }

        public Builder queryString(String value) {
            queryString = value;
            return this;
        }

        public Builder headers(String value) {
            headers = value;
            return this;
        }

        public Builder timestamp(long value) {
            timestamp = value;
            return this;
        }

        public RequestSampleAnnotatable build() {
            return new RequestSampleAnnotatable(this);
        }
    }

    /**
     * Copies the builder's fields, so changing the builder after build does not alter this object.
     */
    private RequestSampleAnnotatable(Builder b) {
        method = b.method;
        path = b.path;
        queryString = b.queryString;
        headers = b.headers;
        timestamp = b.timestamp;
    }

    @Column("method")
    public String getMethod() {
        return method;
    }

    @Column("path")
    public String getPath() {
        return path;
    }

    @Column("queryString")
    public String getQueryString() {
        return queryString;
    }

    @Column("headers")
    public String getHeaders() {
        return headers;
    }

    @Column("timestamp")
    public long getTimestamp() {
        return timestamp;
    }
}
