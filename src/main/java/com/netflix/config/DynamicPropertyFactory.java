/*
 * Lazily creates one shared factory, binding dynamic properties to the ConfigurationManager
 * configuration before the instance is published, then builds typed properties from a name and a
 * default. The private constructor leaves getInstance as the only way to obtain the factory.
 */
package com.netflix.config;

/**
 * Makes typed dynamic properties that read the configuration of {@link ConfigurationManager}.
 */
public class DynamicPropertyFactory {
    /**
     * Volatile, so a thread that reads a non-null instance without the lock also sees a fully
     * built factory.
     */
    private static volatile DynamicPropertyFactory instance;

    private DynamicPropertyFactory() {
    }

    /**
     * The factory; the first call binds the dynamic properties to the configuration.
     */
    public static DynamicPropertyFactory getInstance() {
        if (instance == null) {
            synchronized (DynamicPropertyFactory.class) {
                // The second check under the lock stops two racing first callers from initializing
                // twice.
                if (instance == null) {
                    // Runs before the field is set, so no caller gets the factory before binding.
                    DynamicProperty.initialize(ConfigurationManager.getConfigInstance());
                    instance = new DynamicPropertyFactory();
                }
            }
        }
        return instance;
    }

    public DynamicStringProperty getStringProperty(String propName, String defaultValue) {
        return getStringProperty(propName, defaultValue, null);
    }

    /**
     * @param propertyChangeCallback runs each time the value changes; may be null
     */
    public DynamicStringProperty getStringProperty(String propName, String defaultValue, Runnable propertyChangeCallback) {
        DynamicStringProperty property = new DynamicStringProperty(propName, defaultValue);
        // Skipping null lets the two-argument overload pass null and attach no callback.
        if (propertyChangeCallback != null) {
            property.addCallback(propertyChangeCallback);
        }
        return property;
    }

    public DynamicIntProperty getIntProperty(String propName, int defaultValue) {
        return new DynamicIntProperty(propName, defaultValue);
    }

    public DynamicBooleanProperty getBooleanProperty(String propName, boolean defaultValue) {
        return new DynamicBooleanProperty(propName, defaultValue);
    }

    public DynamicDoubleProperty getDoubleProperty(String propName, double defaultValue) {
        return new DynamicDoubleProperty(propName, defaultValue);
    }
}
