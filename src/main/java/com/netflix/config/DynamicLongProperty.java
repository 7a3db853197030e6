package com.netflix.config;

/**
 * A dynamic long property: the configured value, or the default when unset or of the wrong form.
 */
public class DynamicLongProperty extends PropertyWrapper<Long> {
    public DynamicLongProperty(String propName, long defaultValue) {
        super(propName, Long.valueOf(defaultValue));
    }

    public long get() {
        return prop.getLong(defaultValue).longValue();
    }

    @Override
    public Long getValue() {
        return get();
    }
}
