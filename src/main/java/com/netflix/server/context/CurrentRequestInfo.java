package com.netflix.server.context;

import com.netflix.lang.ThreadVariable;

/**
 * The {@link RequestInfo} (timing and outcome) of the request this thread works on, or null.
 */
public final class CurrentRequestInfo {

    private static final ThreadVariable<RequestInfo> CURRENT = new ThreadVariable<RequestInfo>();

    private CurrentRequestInfo() {
    }

    public static RequestInfo get() {
        return CURRENT.get();
    }

    public static void set(RequestInfo info) {
        CURRENT.set(info);
    }
}
