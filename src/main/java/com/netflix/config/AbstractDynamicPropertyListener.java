package com.netflix.config;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * A listener that hears only completed changes of single properties, through
 * {@link #handlePropertyEvent}. Register it with the configuration's addConfigurationListener.
 */
public abstract class AbstractDynamicPropertyListener implements PropertyListener, ConfigurationListener {

    public enum EventType {
        ADD, SET, CLEAR
    }

    public abstract void handlePropertyEvent(String name, Object value, EventType eventType);

    @Override
    public void configSourceLoaded(Object source) {
    }

    @Override
    public void addProperty(Object source, String name, Object value, boolean beforeUpdate) {
        if (!beforeUpdate) {
            handlePropertyEvent(name, value, EventType.ADD);
        }
    }

    @Override
    public void setProperty(Object source, String name, Object value, boolean beforeUpdate) {
        if (!beforeUpdate) {
            handlePropertyEvent(name, value, EventType.SET);
        }
    }

    @Override
    public void clearProperty(Object source, String name, Object value, boolean beforeUpdate) {
        if (!beforeUpdate) {
            handlePropertyEvent(name, value, EventType.CLEAR);
        }
    }

    @Override
    public void clear(Object source, boolean beforeUpdate) {
    }

    /**
     * The configuration calls the PropertyListener methods above, so nothing is done here.
     */
    @Override
    public void configurationChanged(ConfigurationEvent event) {
    }
}
