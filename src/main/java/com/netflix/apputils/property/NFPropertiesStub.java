/*
 * Ignores every key: each typed getter returns the default the caller passes, and the one-argument
 * string lookup returns null.
 */
package com.netflix.apputils.property;

public class NFPropertiesStub implements INFProperties {

    @Override
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public float getFloatProperty(String key, float defaultValue) {
        return defaultValue;
    }

    @Override
    public int getIntProperty(String key, int defaultValue) {
        return defaultValue;
    }

    @Override
    public long getLongProperty(String key, long defaultValue) {
        return defaultValue;
    }

    @Override
    public String getStringProperty(String key, String defaultValue) {
        // A null default comes back as null, the same as the one-argument form.
        return defaultValue;
    }

    /**
     * Returns null.
     */
    @Override
    public String getStringProperty(String key) {
        return null;
    }

}
