/*
 * Keeps a static registry of callbacks that NFFilter fires before the filter chain and after it
 * for each processed, unthrottled request.
 */
package com.netflix.server.base;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A before/after callback for the request.
 * Allows the user to do setup and teardown around an individual request.
 * Implement your own subclass and register() it.
 */
public class RequestCallback {

    private static final ILog LOG = LogManager.getLogger(RequestCallback.class);

    /**
     * Copy-on-write: each notify loop iterates a snapshot, so registering or unregistering during
     * a notification does not disturb it. Registering the same instance twice adds nothing.
     */
    private static final Set<RequestCallback> CALLBACKS = new CopyOnWriteArraySet<RequestCallback>();

    protected RequestCallback() {}

    public void beforeRequest() {}

    public void afterRequest() {}

    public void register() {
        CALLBACKS.add(this);
    }

    public void unregister() {
        CALLBACKS.remove(this);
    }

    /**
     * An Exception from one callback is logged and the remaining callbacks still run, in
     * registration order.
     */
    public static void notifyBeforeRequest() {
        for (RequestCallback c : CALLBACKS) {
            try {
                c.beforeRequest();
            } catch (Exception e) {
                reportCallbackException(e);
            }
        }
    }

    public static void notifyAfterRequest() {
        for (RequestCallback c : CALLBACKS) {
            try {
                c.afterRequest();
            } catch (Exception e) {
                reportCallbackException(e);
            }
        }
    }

    private static void reportCallbackException(Exception e) {
        LOG.warn("Request callback threw an exception", e);
    }
}
