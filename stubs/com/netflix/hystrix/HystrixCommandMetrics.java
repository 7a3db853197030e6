/*
 * Stand-in for the outside circuit-breaker library's command metrics: per command key, the events
 * of the rolling statistical window (its length read from the command's properties), from which the
 * circuit breaker takes its request and error counts.
 */
package com.netflix.hystrix;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class HystrixCommandMetrics {

    private static final ConcurrentHashMap<String, HystrixCommandMetrics> METRICS = new ConcurrentHashMap<String, HystrixCommandMetrics>();

    private final HystrixCommandKey key;
    private final HystrixCommandGroupKey group;
    private final HystrixCommandProperties properties;
    /** (time, event ordinal) pairs within the window, oldest first. */
    private final ArrayDeque<long[]> events = new ArrayDeque<long[]>();

    private HystrixCommandMetrics(HystrixCommandKey key, HystrixCommandGroupKey group, HystrixCommandProperties properties) {
        this.key = key;
        this.group = group;
        this.properties = properties;
    }

    /** The metrics of the key, or null if no command with that key was made. */
    public static HystrixCommandMetrics getInstance(HystrixCommandKey key) {
        return METRICS.get(key.name());
    }

    static HystrixCommandMetrics getInstance(HystrixCommandKey key, HystrixCommandGroupKey group, HystrixCommandProperties properties) {
        HystrixCommandMetrics metrics = METRICS.get(key.name());
        if (metrics == null) {
            metrics = new HystrixCommandMetrics(key, group, properties);
            HystrixCommandMetrics existing = METRICS.putIfAbsent(key.name(), metrics);
            if (existing != null) {
                metrics = existing;
            }
        }
        return metrics;
    }

    public static Collection<HystrixCommandMetrics> getInstances() {
        return Collections.unmodifiableCollection(METRICS.values());
    }

    public HystrixCommandKey getCommandKey() {
        return key;
    }

    public HystrixCommandGroupKey getCommandGroup() {
        return group;
    }

    public HystrixCommandProperties getProperties() {
        return properties;
    }

    synchronized void markEvent(HystrixEventType type) {
        long now = System.currentTimeMillis();
        prune(now);
        events.addLast(new long[] {now, type.ordinal()});
    }

    synchronized void resetCounter() {
        events.clear();
    }

    private void prune(long now) {
        long oldest = now - properties.metricsRollingStatisticalWindowInMilliseconds().get();
        while (!events.isEmpty() && events.peekFirst()[0] <= oldest) {
            events.removeFirst();
        }
    }

    /** The number of events of the type within the rolling window. */
    public synchronized long getRollingCount(HystrixEventType type) {
        prune(System.currentTimeMillis());
        long count = 0;
        for (long[] e : events) {
            if (e[1] == type.ordinal()) {
                count++;
            }
        }
        return count;
    }

    /** Requests (successes and errors) and errors (failures, timeouts, rejections) in the window. */
    public HealthCounts getHealthCounts() {
        long errors = getRollingCount(HystrixEventType.FAILURE) + getRollingCount(HystrixEventType.TIMEOUT)
                + getRollingCount(HystrixEventType.THREAD_POOL_REJECTED) + getRollingCount(HystrixEventType.SEMAPHORE_REJECTED);
        return new HealthCounts(errors + getRollingCount(HystrixEventType.SUCCESS), errors);
    }

    public static class HealthCounts {
        private final long totalCount;
        private final long errorCount;

        HealthCounts(long totalCount, long errorCount) {
            this.totalCount = totalCount;
            this.errorCount = errorCount;
        }

        public long getTotalRequests() {
            return totalCount;
        }

        public long getErrorCount() {
            return errorCount;
        }

        public int getErrorPercentage() {
            return totalCount == 0 ? 0 : (int) (errorCount * 100 / totalCount);
        }
    }
}
