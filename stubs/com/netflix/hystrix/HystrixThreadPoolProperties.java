/*
 * Stand-in for the outside circuit-breaker library's thread pool properties: each setting is the
 * value given through the Setter, else the library default (a max queue size of -1 means no queue).
 */
package com.netflix.hystrix;

import static com.netflix.hystrix.strategy.properties.HystrixProperty.Factory.asProperty;

import com.netflix.hystrix.strategy.properties.HystrixProperty;

/**
 * Reads no configuration, unlike the library, whose pool properties follow dynamic settings named
 * after the pool key: here the key argument is ignored and each setting is fixed when the object
 * is built. This Setter also offers no with-methods, so every value stays null and falls back to
 * its default.
 */
public abstract class HystrixThreadPoolProperties {

    private final HystrixProperty<Integer> coreSize;
    private final HystrixProperty<Integer> keepAliveTimeMinutes;
    private final HystrixProperty<Integer> maxQueueSize;
    private final HystrixProperty<Integer> queueSizeRejectionThreshold;
    private final HystrixProperty<Integer> metricsRollingStatisticalWindowInMilliseconds;
    private final HystrixProperty<Integer> metricsRollingStatisticalWindowBuckets;

    protected HystrixThreadPoolProperties(HystrixThreadPoolKey key) {
        this(key, new Setter());
    }

    protected HystrixThreadPoolProperties(HystrixThreadPoolKey key, Setter builder) {
        this.coreSize = asProperty(builder.getCoreSize(), 10);
        this.keepAliveTimeMinutes = asProperty(builder.getKeepAliveTimeMinutes(), 1);
        this.maxQueueSize = asProperty(builder.getMaxQueueSize(), -1);
        this.queueSizeRejectionThreshold = asProperty(builder.getQueueSizeRejectionThreshold(), 5);
        this.metricsRollingStatisticalWindowInMilliseconds = asProperty(builder.getMetricsRollingStatisticalWindowInMilliseconds(), 10000);
        this.metricsRollingStatisticalWindowBuckets = asProperty(builder.getMetricsRollingStatisticalWindowBuckets(), 10);
    }

    public HystrixProperty<Integer> coreSize() {
        return coreSize;
    }

    public HystrixProperty<Integer> keepAliveTimeMinutes() {
        return keepAliveTimeMinutes;
    }

    public HystrixProperty<Integer> maxQueueSize() {
        return maxQueueSize;
    }

    public HystrixProperty<Integer> queueSizeRejectionThreshold() {
        return queueSizeRejectionThreshold;
    }

    public HystrixProperty<Integer> metricsRollingStatisticalWindowInMilliseconds() {
        return metricsRollingStatisticalWindowInMilliseconds;
    }

    public HystrixProperty<Integer> metricsRollingStatisticalWindowBuckets() {
        return metricsRollingStatisticalWindowBuckets;
    }

    public static Setter Setter() {
        return new Setter();
    }

    /** Values given in code; unset ones are null. */
    public static class Setter {
        private Integer coreSize;
        private Integer keepAliveTimeMinutes;
        private Integer maxQueueSize;
        private Integer queueSizeRejectionThreshold;
        private Integer metricsRollingStatisticalWindowInMilliseconds;
        private Integer metricsRollingStatisticalWindowBuckets;

        public Integer getCoreSize() {
            return coreSize;
        }

        public Integer getKeepAliveTimeMinutes() {
            return keepAliveTimeMinutes;
        }

        public Integer getMaxQueueSize() {
            return maxQueueSize;
        }

        public Integer getQueueSizeRejectionThreshold() {
            return queueSizeRejectionThreshold;
        }

        public Integer getMetricsRollingStatisticalWindowInMilliseconds() {
            return metricsRollingStatisticalWindowInMilliseconds;
        }

        public Integer getMetricsRollingStatisticalWindowBuckets() {
            return metricsRollingStatisticalWindowBuckets;
        }
    }
}
