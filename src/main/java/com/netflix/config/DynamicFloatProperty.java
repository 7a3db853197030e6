package com.netflix.config;

/**
 * A dynamic float property: the configured value, or the default when unset or of the wrong form.
 */
public class DynamicFloatProperty extends PropertyWrapper<Float> {
    public DynamicFloatProperty(String propName, float defaultValue) {
        super(propName, Float.valueOf(defaultValue));
    }

    public float get() {
        return prop.getFloat(defaultValue).floatValue();
    }

    @Override
    public Float getValue() {
        return get();
    }
}
