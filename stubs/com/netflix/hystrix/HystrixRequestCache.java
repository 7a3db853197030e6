/*
 * Stand-in for the outside circuit-breaker library's request cache: per request and command key,
 * the first command executed under a cache key; later commands with that key take its result.
 */
package com.netflix.hystrix;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableHolder;

import java.util.concurrent.ConcurrentHashMap;

public class HystrixRequestCache {

    private static final HystrixRequestVariableHolder<ConcurrentHashMap<String, HystrixCommand<?>>> CURRENT = new HystrixRequestVariableHolder<ConcurrentHashMap<String, HystrixCommand<?>>>(
            new HystrixRequestVariable.Lifecycle<ConcurrentHashMap<String, HystrixCommand<?>>>() {
                public ConcurrentHashMap<String, HystrixCommand<?>> initialValue() {
                    return new ConcurrentHashMap<String, HystrixCommand<?>>();
                }
            });

    private final String prefix;
    private final HystrixConcurrencyStrategy strategy;

    private HystrixRequestCache(HystrixCommandKey key, HystrixConcurrencyStrategy strategy) {
        this.prefix = key.name() + "_";
        this.strategy = strategy;
    }

    public static HystrixRequestCache getInstance(HystrixCommandKey key, HystrixConcurrencyStrategy strategy) {
        return new HystrixRequestCache(key, strategy);
    }

    /**
     * Stores the command under the cache key unless one is there already, which is returned.
     * Outside any request nothing is stored and null is returned.
     */
    @SuppressWarnings("unchecked")
    <T> HystrixCommand<T> putIfAbsent(String cacheKey, HystrixCommand<T> command) {
        ConcurrentHashMap<String, HystrixCommand<?>> cache = CURRENT.get(strategy);
        if (cache == null) {
            return null;
        }
        return (HystrixCommand<T>) cache.putIfAbsent(prefix + cacheKey, command);
    }

    public void clear(String cacheKey) {
        ConcurrentHashMap<String, HystrixCommand<?>> cache = CURRENT.get(strategy);
        if (cache != null && cacheKey != null) {
            cache.remove(prefix + cacheKey);
        }
    }
}
