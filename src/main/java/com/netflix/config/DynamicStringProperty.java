package com.netflix.config;

/**
 * A dynamic String property: the configured value, or the default when unset.
 */
public class DynamicStringProperty extends PropertyWrapper<String> {
    public DynamicStringProperty(String propName, String defaultValue) {
        super(propName, defaultValue);
    }

    public String get() {
        return prop.getString(defaultValue);
    }

    @Override
    public String getValue() {
        return get();
    }
}
