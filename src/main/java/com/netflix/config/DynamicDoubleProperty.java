package com.netflix.config;

/**
 * A dynamic double property: the configured value, or the default when unset or of the wrong form.
 */
public class DynamicDoubleProperty extends PropertyWrapper<Double> {
    public DynamicDoubleProperty(String propName, double defaultValue) {
        super(propName, Double.valueOf(defaultValue));
    }

    public double get() {
        return prop.getDouble(defaultValue).doubleValue();
    }

    @Override
    public Double getValue() {
        return get();
    }
}
