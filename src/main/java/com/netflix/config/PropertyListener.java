package com.netflix.config;

/**
 * Listener told of each change of a configuration's properties, before and after it happens.
 */
public interface PropertyListener {
    void configSourceLoaded(Object source);

    void addProperty(Object source, String name, Object value, boolean beforeUpdate);

    void setProperty(Object source, String name, Object value, boolean beforeUpdate);

    void clearProperty(Object source, String name, Object value, boolean beforeUpdate);

    void clear(Object source, boolean beforeUpdate);
}
