/*
 * Hands out one shared RTARequestHandler per event type from a process-wide singleton. Each
 * handler is created lazily on first request and kept in a concurrent map for later lookups and
 * enumeration.
 */
package com.netflix.logging;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RTARequestHandlerFactory {

    private static RTARequestHandlerFactory instance = new
RTARequestHandlerFactory();

    private Map<String, RTARequestHandler> handlerCache = new
ConcurrentHashMap<String, RTARequestHandler>();

    private Object lock = new Object();

    public static RTARequestHandlerFactory getInstance() {
        return instance;
    }

    public RTARequestHandler getHandler(String eventType) {
        RTARequestHandler handler = handlerCache.get(eventType);
        if (handler == null) {
            // Re-reading the map inside the lock means two threads asking for a new event type at
            // the same moment still end up sharing a single handler.
            synchronized (lock) {
                handler = handlerCache.get(eventType);
                if (handler == null) {
                    handler = new RTARequestHandler();
                    handlerCache.put(eventType,handler);
                }
            }
        }

        return handler;
    }

    public Collection<Map.Entry<String,RTARequestHandler>> getAllRTAHandlers() {
        return handlerCache.entrySet();
    }
}
