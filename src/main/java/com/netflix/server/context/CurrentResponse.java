package com.netflix.server.context;

import javax.servlet.ServletResponse;

import com.netflix.lang.ThreadVariable;

/**
 * The response of the request this thread works on, or null.
 */
public final class CurrentResponse {

    private static final ThreadVariable<ServletResponse> CURRENT = new ThreadVariable<ServletResponse>();

    private CurrentResponse() {
    }

    public static ServletResponse get() {
        return CURRENT.get();
    }

    public static void set(ServletResponse response) {
        CURRENT.set(response);
    }
}
