package com.netflix.cryptexclient.keys;

import com.netflix.cryptexclient.core.KeyDefinition;

import java.util.Map;
import java.util.Set;

/**
 * An interface for key loader.
 * 
 *  This interface only loads keys from local resource, e.g, system properties, file system, network etc once, i.e, it does not perform any
 *  key monitoring.
 * 
 */
public interface IKeyLoader {

    /**
     * To get notified of when a key is loaded.
     *
     */
    public interface Handler {

        /**
         * Called when a key is successfully loaded.
         */
        public void onKeyLoaded(KeyDefinition keyDef);

        /**
         * Called when all keys are loaded
         */
        public void onAllKeysLoaded(Set<Integer> loadedKeyIds);

    }

    /**
     * Register a handler.
     * 
     * @param name a unique name for the handler.
     * @param handler a {@link Handler}.
     * 
     * @return the old handler for the given name.
     */
    public Handler registerHandler(String name, Handler handler);

    /**
     * Unregister a handler.
     * 
     * @param name the name of an existing handler.
     * 
     * @return the handler that is unregistered.
     */
    public Handler unregisterHandler(String name);

    /**
     * Unregiste all handlers.
     * 
     * @return all unregistered handler of type Map<name, handler>
     */
    public Map<String, Handler> unregisterAllHandlers();

    /**
     * Load the key, and notify handlers when a key is loaded.
     * 
     * The product of this method is that all key definitions available in the resource (e.g., system property, file,
     * network etc.) will be loaded and registered in-memory.
     * 
     * If a handler has been registered, then calling this method will notify the handler when a key is loaded.
     * <P>
     * When all keys are loaded, handler(s) should be notified.
     * 
     * @throws KeyLoadingException if fails
     */
    public void load() throws KeyLoadingException;

}
