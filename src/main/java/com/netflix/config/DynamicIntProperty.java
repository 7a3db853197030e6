package com.netflix.config;

/**
 * A dynamic int property: the configured value, or the default when unset or of the wrong form.
 */
public class DynamicIntProperty extends PropertyWrapper<Integer> {
    public DynamicIntProperty(String propName, int defaultValue) {
        super(propName, Integer.valueOf(defaultValue));
    }

    public int get() {
        return prop.getInteger(defaultValue).intValue();
    }

    @Override
    public Integer getValue() {
        return get();
    }
}
