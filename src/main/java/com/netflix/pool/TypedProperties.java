package com.netflix.pool;

import java.util.Properties;

/**
 * The typed properties of a pool: the typed getters of {@link com.netflix.sysutil.TypedProperties}
 * over a copy of the given properties.
 */
public class TypedProperties extends com.netflix.sysutil.TypedProperties {
    private static final long serialVersionUID = 1L;

    public TypedProperties() {
    }

    public TypedProperties(Properties properties) {
        putAll(properties);
    }
}
