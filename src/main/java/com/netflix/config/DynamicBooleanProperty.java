package com.netflix.config;

/**
 * A dynamic boolean property: the configured value, or the default when unset or not a boolean.
 */
public class DynamicBooleanProperty extends PropertyWrapper<Boolean> {
    public DynamicBooleanProperty(String propName, Boolean defaultValue) {
        super(propName, defaultValue);
    }

    public boolean get() {
        return prop.getBoolean(defaultValue).booleanValue();
    }

    @Override
    public Boolean getValue() {
        return prop.getBoolean(defaultValue);
    }
}
