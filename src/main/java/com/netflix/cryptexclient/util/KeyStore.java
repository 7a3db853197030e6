package com.netflix.cryptexclient.util;

import java.util.Collections;
import java.util.Map;

/**
 * The application keys read from configuration: property name to plain key-definition string.
 */
public class KeyStore {
    private final Map<String, String> applicationKeys;

    public KeyStore(Map<String, String> applicationKeys) {
        this.applicationKeys = Collections.unmodifiableMap(applicationKeys);
    }

    public Map<String, String> getApplicationKeys() {
        return applicationKeys;
    }
}
