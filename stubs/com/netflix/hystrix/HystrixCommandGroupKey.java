/*
 * Stand-in for the outside circuit-breaker library's CommandGroup key: a named key; Factory.asKey gives
 * one shared instance per name.
 */
package com.netflix.hystrix;

import java.util.concurrent.ConcurrentHashMap;

public interface HystrixCommandGroupKey {

    String name();

    class Factory {
        private static final ConcurrentHashMap<String, HystrixCommandGroupKey> KEYS = new ConcurrentHashMap<String, HystrixCommandGroupKey>();

        public static HystrixCommandGroupKey asKey(final String name) {
            HystrixCommandGroupKey key = KEYS.get(name);
            if (key == null) {
                key = new HystrixCommandGroupKey() {
                    public String name() {
                        return name;
                    }
                };
                HystrixCommandGroupKey existing = KEYS.putIfAbsent(name, key);
                if (existing != null) {
                    key = existing;
                }
            }
            return key;
        }
    }
}
