package com.netflix.server.context;

import com.netflix.lang.ThreadVariable;

/**
 * The {@link RequestContext} of the request this thread works on (carried into tasks made with
 * ContextRunnable/ContextCallable). Outside a request a fresh top-level context is made, so get
 * never returns null.
 */
public final class CurrentRequestContext {

    private static final ThreadVariable<RequestContext> CURRENT = new ThreadVariable<RequestContext>();

    private CurrentRequestContext() {
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }
}
