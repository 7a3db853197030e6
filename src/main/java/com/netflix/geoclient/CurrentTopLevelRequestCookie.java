package com.netflix.geoclient;

import com.netflix.lang.ThreadVariable;

/**
 * Holds the top level request cookie for the current thread.
 *
 */
public final class CurrentTopLevelRequestCookie {
    /**
     * Per-thread holder: each thread reads only the cookie it set itself, never one set by another
     * thread.
     */
    private static final ThreadVariable<TopLevelRequestCookie> TOP_LEVEL_REQUEST_COOKIE = new ThreadVariable<TopLevelRequestCookie>();

    private CurrentTopLevelRequestCookie() {}

    /**
     * Fetches the top level request cookie for the current thread.
     */
    public static TopLevelRequestCookie get() {
        return TOP_LEVEL_REQUEST_COOKIE.get();
    }

    /**
     * Sets top level request cookie data for the current thread.
     */
    public static void set(TopLevelRequestCookie data) {
        TOP_LEVEL_REQUEST_COOKIE.set(data);
    }
}
