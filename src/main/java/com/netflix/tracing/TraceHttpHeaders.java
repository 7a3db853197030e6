/*
 * Defines string constants for HTTP header names meant to carry client, request and environment
 * debugging data; the class holds only these values and has no behaviour.
 */
package com.netflix.tracing;

/**
 * HTTP header names to be used for adding debugging information.
 *
 */
public class TraceHttpHeaders {

    public static final String X_NETFLIX_CLIENT_REQUEST_START_TIME = "X-Netflix.client.requestStartTime";

    public static final String X_NETFLIX_CLIENT_APPID = "X-Netflix.client.appid";

    public static final String X_NETFLIX_CLIENT_HOSTNAME = "X-Netflix.client.hostname";

    public static final String X_NETFLIX_CLIENT_INSTANCE_ID = "X-Netflix.client.instid";

    public static final String X_NETFLIX_CLIENT_AVAILABILITY_ZONE = "X-Netflix.client.az";

    public static final String X_NETFLIX_REQUEST_UUID = "X-Netflix.request.uuid";

    /**
     * Marked deprecated, so the compiler warns at any use, though the string value can still be
     * read.
     */
    @Deprecated
    public static final String X_NETFLIX_REQUEST_TOPLEVEL_UUID = "X-Netflix.request.toplevel.uuid";

    public static final String X_NETFLIX_REQUEST_LOG = "X-Netflix.request.log";

    public static final String X_NETFLIX_ENVIRONMENT = "X-Netflix.environment";

    public static final String X_NETFLIX_REQUEST_NIWS_CUSTOM_MAP = "X-Netflix.request.niws.custom.map";
}
