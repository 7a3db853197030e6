package com.netflix.config;

/**
 * Dynamic properties that fall back to another property while they are unset.
 */
public class ChainedDynamicProperty {

    /**
     * The value of its own name when that is set, else the value of the fallback property.
     * Callbacks run when either changes.
     */
    public static class StringProperty {
        private final DynamicProperty prop;
        private final DynamicStringProperty fallback;

        public StringProperty(String name, DynamicStringProperty fallback) {
            this.prop = (name == null) ? null : DynamicProperty.getInstance(name);
            this.fallback = fallback;
        }

        /** A chain of the fallback alone. */
        public StringProperty(DynamicStringProperty fallback) {
            this(null, fallback);
        }

        public String get() {
            String value = (prop == null) ? null : prop.getString();
            return (value != null) ? value : fallback.get();
        }

        public void addCallback(Runnable callback) {
            if (prop != null) {
                prop.addCallback(callback);
            }
            fallback.addCallback(callback);
        }
    }
}
