/*
 * Stand-in for the outside circuit-breaker library's chained dynamic properties: a chain of dynamic
 * configuration properties where the first one that has a value (its configured value or its
 * default) wins; callbacks run when any property of the chain changes.
 */
package com.netflix.hystrix.strategy.properties;

import com.netflix.config.PropertyWrapper;

public abstract class HystrixPropertiesChainedArchaiusProperty {

    public abstract static class ChainLink<T> {
        private final PropertyWrapper<T>[] links;

        protected ChainLink(PropertyWrapper<T>[] links) {
            this.links = links;
        }

        /** The value of the first property of the chain that has one, or null. */
        public T get() {
            for (PropertyWrapper<T> link : links) {
                T v = link.getValue();
                if (v != null) {
                    return v;
                }
            }
            return null;
        }

        public void addCallback(Runnable callback) {
            for (PropertyWrapper<T> link : links) {
                link.addCallback(callback);
            }
        }
    }

    public static class IntegerProperty extends ChainLink<Integer> {
        public IntegerProperty(DynamicIntegerProperty... links) {
            super(links);
        }
    }

    public static class BooleanProperty extends ChainLink<Boolean> {
        public BooleanProperty(DynamicBooleanProperty... links) {
            super(links);
        }
    }

    /** The configured integer, else the default (which may be null). */
    public static class DynamicIntegerProperty extends PropertyWrapper<Integer> {
        public DynamicIntegerProperty(String name, Integer defaultValue) {
            super(name, defaultValue);
        }

        @Override
        public Integer getValue() {
            return prop.getInteger(defaultValue);
        }
    }

    /** The configured boolean, else the default (which may be null). */
    public static class DynamicBooleanProperty extends PropertyWrapper<Boolean> {
        public DynamicBooleanProperty(String name, Boolean defaultValue) {
            super(name, defaultValue);
        }

        @Override
        public Boolean getValue() {
            return prop.getBoolean(defaultValue);
        }
    }

    /** The configured string, else the default (which may be null). */
    public static class DynamicStringProperty extends PropertyWrapper<String> {
        public DynamicStringProperty(String name, String defaultValue) {
            super(name, defaultValue);
        }

        @Override
        public String getValue() {
            return prop.getString(defaultValue);
        }
    }
}
