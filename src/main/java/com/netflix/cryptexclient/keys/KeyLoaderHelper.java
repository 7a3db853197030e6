package com.netflix.cryptexclient.keys;

/**
 * Helps you load keys locally.
 */
public class KeyLoaderHelper {

    private KeyLoaderHelper() {
    }

    /**
     * Loads keys locally so that calls routed through the supplied handler can succeed without the system retrieving keys from a service.
     *
     * @param name the name to attach a handler.
     * @param handler the handler that gets called on loading key(s).
     *
     * @throws KeyLoadingException if fails to load keys.
     */
    public static void loadLocalKeys(String name, IKeyLoader.Handler handler) throws KeyLoadingException {
        // A new loader per call, so the handler is notified for this one load and is not kept
        // registered afterwards.
        PropertiesFileKeyLoader keyLoader = new PropertiesFileKeyLoader();
        keyLoader.registerHandler(name, handler);
        keyLoader.load();
    }

}
