package com.netflix.config;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the typed dynamic properties: a {@link DynamicProperty} with a default value.
 * Subclasses may override {@link #propertyChanged()}, which runs each time the value changes;
 * a subclass that does not need it is registered with {@link #registerSubClassWithNoCallback}.
 */
public abstract class PropertyWrapper<T> {
    private static final Set<Class<?>> SUBCLASSES_WITH_NO_CALLBACK = new CopyOnWriteArraySet<Class<?>>();

    protected final DynamicProperty prop;
    protected final T defaultValue;

    static {
        registerSubClassWithNoCallback(DynamicIntProperty.class);
        registerSubClassWithNoCallback(DynamicLongProperty.class);
        registerSubClassWithNoCallback(DynamicFloatProperty.class);
        registerSubClassWithNoCallback(DynamicDoubleProperty.class);
        registerSubClassWithNoCallback(DynamicBooleanProperty.class);
        registerSubClassWithNoCallback(DynamicStringProperty.class);
    }

    public static void registerSubClassWithNoCallback(Class<?> c) {
        SUBCLASSES_WITH_NO_CALLBACK.add(c);
    }

    protected PropertyWrapper(String propName, T defaultValue) {
        this.prop = DynamicProperty.getInstance(propName);
        this.defaultValue = defaultValue;
        if (!SUBCLASSES_WITH_NO_CALLBACK.contains(getClass())) {
            prop.addCallback(new Runnable() {
                @Override
                public void run() {
                    propertyChanged();
                }
            });
        }
    }

    /** Runs after each change of the value. */
    protected void propertyChanged() {
    }

    public String getName() {
        return prop.getName();
    }

    public abstract T getValue();

    public void addCallback(Runnable callback) {
        prop.addCallback(callback);
    }

    @Override
    public String toString() {
        return "DynamicProperty: {name=" + getName() + ", current value=" + getValue() + "}";
    }
}
