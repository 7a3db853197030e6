/*
 * Stand-in for the outside circuit-breaker library's property: a value read on each get(), fixed
 * or backed by dynamic configuration.
 */
package com.netflix.hystrix.strategy.properties;

import com.netflix.config.PropertyWrapper;

public interface HystrixProperty<T> {

    T get();

    class Factory {

        public static <T> HystrixProperty<T> asProperty(final T value) {
            return new HystrixProperty<T>() {
                public T get() {
                    return value;
                }
            };
        }

        public static <T> HystrixProperty<T> asProperty(final PropertyWrapper<T> property) {
            return new HystrixProperty<T>() {
                public T get() {
                    return property.getValue();
                }
            };
        }

        /** The given value if not null, else the default. */
        public static <T> HystrixProperty<T> asProperty(T value, T defaultValue) {
            return asProperty(value != null ? value : defaultValue);
        }
    }
}
