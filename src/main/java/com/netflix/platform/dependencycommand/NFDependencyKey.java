package com.netflix.platform.dependencycommand;

import com.netflix.hystrix.HystrixCommandKey;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The logical name of a dependency call ({@link NFDependencyCommand}), used as its Hystrix command
 * key so its metrics, circuit breaker and properties are kept per name. One instance per name.
 */
public class NFDependencyKey implements HystrixCommandKey {

    private static final ConcurrentHashMap<String, NFDependencyKey> KEYS = new ConcurrentHashMap<String, NFDependencyKey>();

    private final String name;

    private NFDependencyKey(String name) {
        this.name = name;
    }

    public static NFDependencyKey getKey(String name) {
        NFDependencyKey key = KEYS.get(name);
        if (key == null) {
            key = new NFDependencyKey(name);
            NFDependencyKey existing = KEYS.putIfAbsent(name, key);
            if (existing != null) {
                key = existing;
            }
        }
        return key;
    }

    @Override
    public String name() {
        return name;
    }
}
