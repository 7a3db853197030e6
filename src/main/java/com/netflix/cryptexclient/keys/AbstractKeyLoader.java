/*
 * Keeps a named registry of handlers and passes key-loading events to them, while subclasses do
 * the actual loading in load(). A subclass calls notifyHandlers once for each loaded key, then
 * calls keyLoadingCompleted once with the set of loaded key ids. Each handler registered at that
 * moment receives every call, in no fixed order.
 */
package com.netflix.cryptexclient.keys;

import com.google.common.collect.ImmutableMap;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractKeyLoader implements IKeyLoader {

    private static final ILog LOGGER = LogManager.getLogger(AbstractKeyLoader.class);

    /**
     * A concurrent map, so handlers may be registered or removed while a notification loop
     * iterates; the loop may or may not see such changes.
     */
    private Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

    @Override
    public Handler registerHandler(String name, Handler handler) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Registering handler %s with name %s ", handler, name));
        }

        // A duplicate name is allowed: the warning is only logged, and put then replaces the
        // earlier handler and returns it.
        if (handlers.containsKey(name)) {
            LOGGER.warn(String.format("You're registering handler %s with name %s, but a handler %s already exists with the same name ", handler, name, handlers.get(name)));
        }

        return handlers.put(name, handler);
    }

    @Override
    public Handler unregisterHandler(String name) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Unregistering a handler with name %s ", name));
        }

        return handlers.remove(name);
    }

    @Override
    public Map<String, Handler> unregisterAllHandlers() {
        // The copy is taken before clearing so that the caller still receives every handler that
        // was removed.
        Map<String, Handler> all = ImmutableMap.copyOf(handlers);
        handlers.clear();
        return all;
    }

    protected void notifyHandlers(KeyDefinition keyDef) {
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Notifying handler %s for the key %s", entry.getKey(), keyDef));
            }

            // An exception thrown by a handler propagates out of the loop, and the remaining
            // handlers are not notified.
            entry.getValue().onKeyLoaded(keyDef);
        }
    }

    protected void keyLoadingCompleted(Set<Integer> allKeyIds) {
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Notifying handler %s that %s keys are loaded", entry.getKey(), allKeyIds));
            }

            entry.getValue().onAllKeysLoaded(allKeyIds);
        }
    }

}
