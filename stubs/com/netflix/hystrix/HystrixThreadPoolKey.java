/*
 * Stand-in for the outside circuit-breaker library's ThreadPool key: a named key; Factory.asKey gives
 * one shared instance per name.
 */
package com.netflix.hystrix;

import java.util.concurrent.ConcurrentHashMap;

public interface HystrixThreadPoolKey {

    String name();

    class Factory {
        private static final ConcurrentHashMap<String, HystrixThreadPoolKey> KEYS = new ConcurrentHashMap<String, HystrixThreadPoolKey>();

        public static HystrixThreadPoolKey asKey(final String name) {
            HystrixThreadPoolKey key = KEYS.get(name);
            if (key == null) {
                key = new HystrixThreadPoolKey() {
                    public String name() {
                        return name;
                    }
                };
                HystrixThreadPoolKey existing = KEYS.putIfAbsent(name, key);
                if (existing != null) {
                    key = existing;
                }
            }
            return key;
        }
    }
}
