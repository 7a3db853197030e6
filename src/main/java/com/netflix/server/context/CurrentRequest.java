package com.netflix.server.context;

import javax.servlet.http.HttpServletRequest;

import com.netflix.lang.ThreadVariable;

/**
 * The HTTP request this thread works on, and the debug text gathered while serving it (sent back
 * in a response header, encoded to fit there).
 */
public final class CurrentRequest {

    private static final ThreadVariable<HttpServletRequest> CURRENT = new ThreadVariable<HttpServletRequest>();
    private static final ThreadVariable<StringBuffer> DEBUG_DATA = new ThreadVariable<StringBuffer>();

    private CurrentRequest() {
    }

    public static HttpServletRequest get() {
        return CURRENT.get();
    }

    public static void set(HttpServletRequest request) {
        CURRENT.set(request);
    }

    /** The header of the current request, or null without one. */
    public static String getHeader(String name) {
        HttpServletRequest request = CURRENT.get();
        return request == null ? null : request.getHeader(name);
    }

    /** Starts empty debug data for a new request; tasks carried from it append to the same buffer. */
    public static void initDebugData() {
        DEBUG_DATA.set(new StringBuffer());
    }

    public static String getDebugData() {
        StringBuffer sb = DEBUG_DATA.get();
        return sb == null ? null : sb.toString();
    }

    /** Appends to the request's debug data; outside a request (no initDebugData) it is dropped. */
    public static void appendDebugData(String data) {
        StringBuffer sb = DEBUG_DATA.get();
        if (sb != null) {
            sb.append(data);
        }
    }

    /** Debug text as one header value. */
    public static String encodeDebugData(String data) {
        return Utils.encode(data);
    }

    public static String decodeDebugData(String encoded) {
        return Utils.decode(encoded);
    }
}
