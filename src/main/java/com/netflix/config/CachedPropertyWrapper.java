/*
 * Adapts one DynamicProperty to the FastProperty type by forwarding each getter, plus callback
 * registration and removal, to it. FastProperty.getInstance builds one of these for each property
 * name and caches it, so every lookup of a name shares one wrapper and one underlying dynamic
 * property.
 */
package com.netflix.config;

/**
 * Wraps dynamic properties in a FastProperty.
 *
 */
class CachedPropertyWrapper extends FastProperty {
    /**
     * The delegate that answers every call. The wrapper keeps no property value of its own, so
     * each read shows whatever the delegate holds at that moment.
     */
    private final DynamicProperty prop;

    CachedPropertyWrapper(DynamicProperty prop) {
        this.prop = prop;
    }

    @Override
    public String getName() {
        return prop.getName();
    }

    @Override
    public long getChangedTimestamp() {
        return prop.getChangedTimestamp();
    }

    @Override
    public String getString() {
        return prop.getString();
    }

    @Override
    public String getString(String defaultValue) {
        return prop.getString(defaultValue);
    }

    /**
     * Overloads declared to throw IllegalArgumentException let any such exception from the
     * delegate pass through unchanged. The overloads that take a default hand that default to the
     * delegate.
     */
    @Override
    public Boolean getBoolean() throws IllegalArgumentException {
        return prop.getBoolean();
    }

    @Override
    public Boolean getBoolean(Boolean defaultValue) {
        return prop.getBoolean(defaultValue);
    }

    @Override
    public Integer getInteger() throws IllegalArgumentException {
        return prop.getInteger();
    }

    @Override
    public Integer getInteger(Integer defaultValue) {
        return prop.getInteger(defaultValue);
    }

    @Override
    public Float getFloat() throws IllegalArgumentException {
        return prop.getFloat();
    }

    @Override
    public Float getFloat(Float defaultValue) {
        return prop.getFloat(defaultValue);
    }

    @Override
    public Long getLong() throws IllegalArgumentException {
        return prop.getLong();
    }

    @Override
    public Long getLong(Long defaultValue) {
        return prop.getLong(defaultValue);
    }

    @Override
    public Double getDouble() throws IllegalArgumentException {
        return prop.getDouble();
    }

    @Override
    public Double getDouble(Double defaultValue) {
        return prop.getDouble(defaultValue);
    }

    @Override
    public Class getNamedClass() throws IllegalArgumentException {
        return prop.getNamedClass();
    }

    @Override
    public Class<?> getNamedClass(Class<?> defaultValue) {
        return prop.getNamedClass(defaultValue);
    }

    /**
     * Callbacks go straight to the delegate, and removeCallback returns the delegate's own result.
     */
    @Override
    public void addCallback(Runnable r) {
        prop.addCallback(r);
    }

    @Override
    public boolean removeCallback(Runnable r) {
        return prop.removeCallback(r);
    }

}
