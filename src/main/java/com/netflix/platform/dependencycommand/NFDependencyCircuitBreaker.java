package com.netflix.platform.dependencycommand;

import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;

/**
 * Wrapper around the Hystrix circuit breaker that locks
 * down access to some methods users shouldn't be calling.
 *
 * This is not a class users should be instantiating directly.
 */

public class NFDependencyCircuitBreaker implements HystrixCircuitBreaker {
    private final HystrixCircuitBreaker circuitBreaker;
    /**
     * The key is kept so that the command's metrics can be looked up later.
     */
    private final HystrixCommandKey key;

    public static class Factory {

        public static NFDependencyCircuitBreaker getInstance(NFDependencyKey key) {
            return getInstance(key, null);
        }
        /**
         * @param key key used to find the Hystrix circuit breaker for this key
         * @param command not used
         * @return the wrapped circuit breaker, or null if none exists or the lookup fails
         */
        public static NFDependencyCircuitBreaker getInstance(NFDependencyKey key, NFDependencyCommand<?> command) {
            // Any exception from the lookup is turned into null, the same as having no breaker.
            // Callers must check for null either way.
            try {
                HystrixCircuitBreaker cb = HystrixCircuitBreaker.Factory.getInstance(key);
                if (cb == null) {
                    return null;
                }
                return new NFDependencyCircuitBreaker(key, cb);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private NFDependencyCircuitBreaker(HystrixCommandKey key, HystrixCircuitBreaker circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
        this.key = key;
    }

    @Override
    public boolean allowRequest() {
        return circuitBreaker.allowRequest();
    }

    @Override
    public boolean isOpen() {
        return circuitBreaker.isOpen();
    }

    public void markSuccess() {
        // Always throws, so the breaker's success state cannot be changed through this wrapper.
        throw new IllegalStateException("You should not be marking success directly.");
    }

    public int getCommandTimeoutInMilliseconds() {
        // The timeout is read from the registered metrics' properties on each call, so a dynamic
        // change is seen.
        HystrixCommandMetrics metrics = HystrixCommandMetrics.getInstance(key);
        if (metrics != null) {
            return metrics.getProperties().executionIsolationThreadTimeoutInMilliseconds().get();
        } else {
            // no metrics registered for this key
            return -1;
        }
    }
}
