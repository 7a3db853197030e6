/*
 * Stand-in for the outside circuit-breaker library's Command key: a named key; Factory.asKey gives
 * one shared instance per name.
 */
package com.netflix.hystrix;

import java.util.concurrent.ConcurrentHashMap;

public interface HystrixCommandKey {

    String name();

    class Factory {
        private static final ConcurrentHashMap<String, HystrixCommandKey> KEYS = new ConcurrentHashMap<String, HystrixCommandKey>();

        public static HystrixCommandKey asKey(final String name) {
            HystrixCommandKey key = KEYS.get(name);
            if (key == null) {
                key = new HystrixCommandKey() {
                    public String name() {
                        return name;
                    }
                };
                HystrixCommandKey existing = KEYS.putIfAbsent(name, key);
                if (existing != null) {
                    key = existing;
                }
            }
            return key;
        }
    }
}
