/*
 * Stand-in for the outside circuit-breaker library's circuit breaker: per command key it opens when
 * the rolling window holds at least the request volume threshold and the error percentage reaches
 * the threshold; while open it refuses requests, letting one trial through after each sleep window;
 * a success closes it. Force-open and force-closed settings win; when disabled it allows everything.
 */
package com.netflix.hystrix;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public interface HystrixCircuitBreaker {

    boolean allowRequest();

    boolean isOpen();

    void markSuccess();

    class Factory {
        private static final ConcurrentHashMap<String, HystrixCircuitBreaker> BREAKERS = new ConcurrentHashMap<String, HystrixCircuitBreaker>();

        /** The breaker of the key, or null if no command with that key was made. */
        public static HystrixCircuitBreaker getInstance(HystrixCommandKey key) {
            return BREAKERS.get(key.name());
        }

        static HystrixCircuitBreaker getInstance(HystrixCommandKey key, HystrixCommandProperties properties, HystrixCommandMetrics metrics) {
            HystrixCircuitBreaker breaker = BREAKERS.get(key.name());
            if (breaker == null) {
                breaker = new Impl(properties, metrics);
                HystrixCircuitBreaker existing = BREAKERS.putIfAbsent(key.name(), breaker);
                if (existing != null) {
                    breaker = existing;
                }
            }
            return breaker;
        }
    }

    class Impl implements HystrixCircuitBreaker {
        private final HystrixCommandProperties properties;
        private final HystrixCommandMetrics metrics;
        private final AtomicBoolean open = new AtomicBoolean();
        private final AtomicLong openedOrLastTested = new AtomicLong();

        Impl(HystrixCommandProperties properties, HystrixCommandMetrics metrics) {
            this.properties = properties;
            this.metrics = metrics;
        }

        public boolean allowRequest() {
            if (!properties.circuitBreakerEnabled().get()) {
                return true;
            }
            if (properties.circuitBreakerForceOpen().get()) {
                return false;
            }
            if (properties.circuitBreakerForceClosed().get()) {
                return true;
            }
            return !isOpen() || allowSingleTest();
        }

        private boolean allowSingleTest() {
            long last = openedOrLastTested.get();
            long now = System.currentTimeMillis();
            return open.get() && now > last + properties.circuitBreakerSleepWindowInMilliseconds().get()
                    && openedOrLastTested.compareAndSet(last, now);
        }

        public boolean isOpen() {
            if (!properties.circuitBreakerEnabled().get()) {
                return false;
            }
            if (open.get()) {
                return true;
            }
            HystrixCommandMetrics.HealthCounts health = metrics.getHealthCounts();
            if (health.getTotalRequests() < properties.circuitBreakerRequestVolumeThreshold().get()
                    || health.getErrorPercentage() < properties.circuitBreakerErrorThresholdPercentage().get()) {
                return false;
            }
            if (open.compareAndSet(false, true)) {
                openedOrLastTested.set(System.currentTimeMillis());
            }
            return true;
        }

        public void markSuccess() {
            if (open.get() && open.compareAndSet(true, false)) {
                metrics.resetCounter();
            }
        }
    }
}
