/*
 * Provides typed properties whose reads choose, on every call, between a plain dynamic property
 * and a request-context-sensitive one, plus a name-to-wrapper cache. The static setup in init
 * points the dynamic configuration library at its configuration and deployment-context factories
 * through system properties, creates the factory and registers wrapper classes with
 * PropertyWrapper. Each typed property builds its two possible backings lazily, only when a read
 * first needs one. getInstance hands out shared CachedPropertyWrapper objects keyed by name.
 */
package com.netflix.config;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Superclass for fast properties that have their backing properties in a
 * dynamic configuration.
 *
 */
public class FastProperty extends DynamicProperty {

    /**
     * The map behind getInstance; a concurrent map lets many threads look up and insert without an
     * external lock.
     */
    private static final ConcurrentHashMap<String, FastProperty> fastPropertyCache;
    static {
        init();
        fastPropertyCache = new ConcurrentHashMap<String, FastProperty>();
    }

    /**
     * Runs when FastProperty is initialized and again from each typed subclass's static block, so
     * it is reached several times, writing the same system property values each time.
     */
    static void init() {
        System.setProperty("archaius.dynamicProperty.disableDefaultConfig", "true");
        System.setProperty("archaius.default.configuration.factory",
                "com.netflix.config.NetflixConfiguration");
        System.setProperty("archaius.default.deploymentContext.factory",
                "com.netflix.config.NetflixConfiguration");

        // the factory is initialized before the property classes are registered
        DynamicPropertyFactory.getInstance();

        // The classes registered here are the int, string, boolean and float wrappers and their
        // shared forwarding base.
        PropertyWrapper.registerSubClassWithNoCallback(IntProperty.class);
        PropertyWrapper.registerSubClassWithNoCallback(StringProperty.class);
        PropertyWrapper.registerSubClassWithNoCallback(BooleanProperty.class);
        PropertyWrapper.registerSubClassWithNoCallback(FloatProperty.class);
        PropertyWrapper.registerSubClassWithNoCallback(ForwardPropertyWrapper.class);
    }


    /**
     * A {@link PropertyWrapper} that always forwards the calls to either of the underlying dynamic property implementations. It forwards to DynamicContextualProperty
     * if the property is contextual, else it forwards the calls to a regular dynamic property.
     */
    private abstract static class ForwardPropertyWrapper<T> extends PropertyWrapper<T> {
        /**
         * Each backing is created at most once per instance through the double-checked locking in
         * its getter. Volatile makes the fully built object visible to threads that skip the
         * synchronized block.
         */
        private volatile PropertyWrapper<T> contextSensitiveProperty;
        private volatile PropertyWrapper<T> base;
        private DynamicProperty shouldUseAsContextualProperty;
        /**
         * Shared by every forwarding property and built around a ContextualKeyValueRetriever,
         * which reads "rc:"-prefixed keys from the current request and other keys from dynamic
         * properties.
         */
        private static final DefaultContextualPredicate predicate = new DefaultContextualPredicate(new ContextualKeyValueRetriever());
        /**
         * A global switch: when true, every forwarding property uses its contextual backing
         * whatever its own flag says.
         */
        private static final DynamicProperty treatAllFastPropertiesAsContextual = DynamicProperty.getInstance("platform.FastProperties.treatAsContextual");

        public ForwardPropertyWrapper(String propName, T defaultValue) {
            super(propName, defaultValue);
            this.shouldUseAsContextualProperty = DynamicProperty.getInstance("@Contextual@." + propName);
        }

        /**
         * Builds the contextual backing from this property's name, its default and the shared
         * predicate, only once a read finds a contextual switch on.
         */
        private PropertyWrapper<T> getContextSensitiveProperty() {
            if (contextSensitiveProperty == null) {
                synchronized (this) {
                    if (contextSensitiveProperty == null) {
                        contextSensitiveProperty = new DynamicContextualProperty<T>(getName(), defaultValue, predicate);
                    }
                }
            }
            return contextSensitiveProperty;
        }


        /**
         * Subclasses supply the plain typed dynamic property used when both switches are off; it
         * is called at most once per instance, from getBaseProperty.
         */
        public abstract PropertyWrapper<T> createBaseProperty(String propName, T defaultValue);


        private PropertyWrapper<T> getBaseProperty() {
            if (base == null) {
                synchronized (this) {
                    if (base == null) {
                        base = createBaseProperty(getName(), defaultValue);
                    }
                }
            }
            return base;
        }

        /**
         * Both switches are read on every call with a default of false. A property therefore stays
         * non-contextual unless either key is set true, and it can move between backings at
         * runtime.
         */
        protected boolean shouldUseAsContextualProperty() {
            return shouldUseAsContextualProperty.getBoolean(false) || treatAllFastPropertiesAsContextual.getBoolean(false);
        }

        /**
         * A backing created earlier stays cached after the switch changes, so switching back
         * reuses it instead of building a new one.
         */
        @Override
        public T getValue() {
            if (shouldUseAsContextualProperty()) {
                return getContextSensitiveProperty().getValue();
            }
            return getBaseProperty().getValue();
        }
    }


    /**
     * A forwarding property implementation for int.
     *
     */
    public static class IntProperty extends ForwardPropertyWrapper<Integer> {
        static {
            // Calls the outer init when this class loads, so using a typed property on its own
            // still configures the library and registers the wrappers before the first instance is
            // built.
            FastProperty.init();
        }

        public IntProperty(String propName, int defaultValue) {
            super(propName, defaultValue);
        }

        @Override
        public PropertyWrapper<Integer> createBaseProperty(String propName, Integer defaultValue) {
            return new DynamicIntProperty(propName, defaultValue);
        }

        /**
         * Unboxes the forwarded value; if the backing returned null, this would throw a
         * NullPointerException.
         */
        public int get() {
            return getValue().intValue();
        }

        @Override
        public Integer getValue() {
            return super.getValue();
        }


    }


    /**
     * A forwarding property implementation for booleans.
     *
     */
    public static class BooleanProperty extends ForwardPropertyWrapper<Boolean> {
        static {
            FastProperty.init();
        }

        public BooleanProperty(String propName, boolean defaultValue) {
            super(propName, defaultValue);

        }

        @Override
        public PropertyWrapper<Boolean> createBaseProperty(String propName, Boolean defaultValue) {
            return new DynamicBooleanProperty(propName, defaultValue);
        }

        public boolean get() {
            return getValue().booleanValue();
        }

        @Override
        public Boolean getValue() {
            return super.getValue();
        }
    }


    /**
     * A forwarding property implementation for floats
     *
     */
    public static class FloatProperty extends ForwardPropertyWrapper<Float> {
        static {
            FastProperty.init();
        }

        public FloatProperty(String propName, float defaultValue) {
            super(propName, defaultValue);
        }

        @Override
        public PropertyWrapper<Float> createBaseProperty(String propName, Float defaultValue) {
            return new DynamicFloatProperty(propName, defaultValue);
        }

        public float get() {
            return getValue().floatValue();
        }

        @Override
        public Float getValue() {
            return super.getValue();
        }


    }


    /**
     * A forwarding property implementation for Strings.
     *
     */
    public static class StringProperty extends ForwardPropertyWrapper<String> {
        static {
            FastProperty.init();
        }

        public StringProperty(String propName, String defaultValue) {
            super(propName, defaultValue);
        }

        @Override
        public PropertyWrapper<String> createBaseProperty(String propName, String defaultValue) {
            return new DynamicStringProperty(propName, defaultValue);
        }

        public String get() {
            return getValue();
        }

        @Override
        public String getValue() {
            return super.getValue();
        }


    }


    /**
     * A forwarding property implementation for longs.
     *
     */
    public static class LongProperty extends ForwardPropertyWrapper<Long> {
        static {
            FastProperty.init();
        }

        public LongProperty(String propName, long defaultValue) {
            super(propName, defaultValue);
        }

        @Override
        public PropertyWrapper<Long> createBaseProperty(String propName, Long defaultValue) {
            return new DynamicLongProperty(propName, defaultValue);
        }

        public long get() {
            return getValue().longValue();
        }

        @Override
        public Long getValue() {
            return super.getValue();
        }


    }


    /**
     * A forwarding property implementation for doubles.
     *
     */
    public static class DoubleProperty extends ForwardPropertyWrapper<Double> {
        static {
            FastProperty.init();
        }

        public DoubleProperty(String propName, double defaultValue) {
            super(propName, defaultValue);
        }

        @Override
        public PropertyWrapper<Double> createBaseProperty(String propName, Double defaultValue) {
            return new DynamicDoubleProperty(propName, defaultValue);
        }

        public double get() {
            return getValue().doubleValue();
        }

        @Override
        public Double getValue() {
            return super.getValue();
        }
    }

    /**
     * Get an instance of FastProperty for a given property name.
     *
     * @param name Name of property to create fast property for.
     * @return FastProperty instance for the given property name.
     */
    public static FastProperty getInstance(String name) {
        // The get avoids building a wrapper when the name is already cached; on a miss, a new
        // wrapper is built around the dynamic property of that name.
        FastProperty prop = fastPropertyCache.get(name);
        if (prop == null) {
            prop = new CachedPropertyWrapper(DynamicProperty.getInstance(name));
        }
        // On a cache hit, putIfAbsent hands back that same cached object as prev, so the hit path
        // also returns through the branch below. Only a thread whose own insert succeeds reaches
        // the final return.
        FastProperty prev = fastPropertyCache.putIfAbsent(name, prop);
        if (prev != null) {
            // In the event another thread wrote the value to the cache already,
            // return the
            // already existing property so all of them can share the same
            // instance.
            return prev;
        }
        return prop;
    }
}
