/*
 * Stand-in for the outside circuit-breaker library's Collapser key: a named key; Factory.asKey gives
 * one shared instance per name.
 */
package com.netflix.hystrix;

import java.util.concurrent.ConcurrentHashMap;

public interface HystrixCollapserKey {

    String name();

    class Factory {
        private static final ConcurrentHashMap<String, HystrixCollapserKey> KEYS = new ConcurrentHashMap<String, HystrixCollapserKey>();

        public static HystrixCollapserKey asKey(final String name) {
            HystrixCollapserKey key = KEYS.get(name);
            if (key == null) {
                key = new HystrixCollapserKey() {
                    public String name() {
                        return name;
                    }
                };
                HystrixCollapserKey existing = KEYS.putIfAbsent(name, key);
                if (existing != null) {
                    key = existing;
                }
            }
            return key;
        }
    }
}
