/*
 * Stand-in for the outside circuit-breaker library's command properties: each setting is the value
 * given through the Setter, else the library default. Subclasses override the getters to read
 * dynamic configuration.
 */
package com.netflix.hystrix;

import static com.netflix.hystrix.strategy.properties.HystrixProperty.Factory.asProperty;

import com.netflix.hystrix.strategy.properties.HystrixProperty;

public abstract class HystrixCommandProperties {

    public enum ExecutionIsolationStrategy {
        THREAD, SEMAPHORE
    }

    private final HystrixProperty<Boolean> circuitBreakerEnabled;
    private final HystrixProperty<Integer> circuitBreakerErrorThresholdPercentage;
    private final HystrixProperty<Boolean> circuitBreakerForceClosed;
    private final HystrixProperty<Boolean> circuitBreakerForceOpen;
    private final HystrixProperty<Integer> circuitBreakerRequestVolumeThreshold;
    private final HystrixProperty<Integer> circuitBreakerSleepWindowInMilliseconds;
    private final HystrixProperty<Integer> executionIsolationSemaphoreMaxConcurrentRequests;
    private final HystrixProperty<ExecutionIsolationStrategy> executionIsolationStrategy;
    private final HystrixProperty<Boolean> executionIsolationThreadInterruptOnTimeout;
    private final HystrixProperty<Integer> executionIsolationThreadTimeoutInMilliseconds;
    private final HystrixProperty<Integer> fallbackIsolationSemaphoreMaxConcurrentRequests;
    private final HystrixProperty<Boolean> metricsRollingPercentileEnabled;
    private final HystrixProperty<Integer> metricsRollingStatisticalWindowInMilliseconds;
    private final HystrixProperty<Integer> metricsRollingStatisticalWindowBuckets;
    private final HystrixProperty<Boolean> requestCacheEnabled;
    private final HystrixProperty<Boolean> requestLogEnabled;
    /**
     * Fixed at null for every command in this stub; Hystrix reads this override from dynamic
     * configuration under the command's key, so a pool name configured there has no effect here.
     */
    private final HystrixProperty<String> executionIsolationThreadPoolKeyOverride = asProperty((String) null);

    protected HystrixCommandProperties(HystrixCommandKey key) {
        this(key, new Setter());
    }

    /**
     * The key argument is ignored in this stub, so each setting is only the Setter value or else
     * the built-in default; Hystrix first looks each setting up in dynamic configuration under the
     * command's key, and that value wins over the Setter value.
     */
    protected HystrixCommandProperties(HystrixCommandKey key, Setter builder) {
        this.circuitBreakerEnabled = asProperty(builder.getCircuitBreakerEnabled(), true);
        this.circuitBreakerErrorThresholdPercentage = asProperty(builder.getCircuitBreakerErrorThresholdPercentage(), 50);
        this.circuitBreakerForceClosed = asProperty(builder.getCircuitBreakerForceClosed(), false);
        this.circuitBreakerForceOpen = asProperty(builder.getCircuitBreakerForceOpen(), false);
        this.circuitBreakerRequestVolumeThreshold = asProperty(builder.getCircuitBreakerRequestVolumeThreshold(), 20);
        this.circuitBreakerSleepWindowInMilliseconds = asProperty(builder.getCircuitBreakerSleepWindowInMilliseconds(), 5000);
        this.executionIsolationSemaphoreMaxConcurrentRequests = asProperty(builder.getExecutionIsolationSemaphoreMaxConcurrentRequests(), 10);
        this.executionIsolationStrategy = asProperty(builder.getExecutionIsolationStrategy(), ExecutionIsolationStrategy.THREAD);
        this.executionIsolationThreadInterruptOnTimeout = asProperty(builder.getExecutionIsolationThreadInterruptOnTimeout(), true);
        this.executionIsolationThreadTimeoutInMilliseconds = asProperty(builder.getExecutionIsolationThreadTimeoutInMilliseconds(), 1000);
        this.fallbackIsolationSemaphoreMaxConcurrentRequests = asProperty(builder.getFallbackIsolationSemaphoreMaxConcurrentRequests(), 10);
        this.metricsRollingPercentileEnabled = asProperty(builder.getMetricsRollingPercentileEnabled(), true);
        this.metricsRollingStatisticalWindowInMilliseconds = asProperty(builder.getMetricsRollingStatisticalWindowInMilliseconds(), 10000);
        this.metricsRollingStatisticalWindowBuckets = asProperty(builder.getMetricsRollingStatisticalWindowBuckets(), 10);
        this.requestCacheEnabled = asProperty(builder.getRequestCacheEnabled(), true);
        this.requestLogEnabled = asProperty(builder.getRequestLogEnabled(), true);
    }

    public HystrixProperty<Boolean> circuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    public HystrixProperty<Integer> circuitBreakerErrorThresholdPercentage() {
        return circuitBreakerErrorThresholdPercentage;
    }

    public HystrixProperty<Boolean> circuitBreakerForceClosed() {
        return circuitBreakerForceClosed;
    }

    public HystrixProperty<Boolean> circuitBreakerForceOpen() {
        return circuitBreakerForceOpen;
    }

    public HystrixProperty<Integer> circuitBreakerRequestVolumeThreshold() {
        return circuitBreakerRequestVolumeThreshold;
    }

    public HystrixProperty<Integer> circuitBreakerSleepWindowInMilliseconds() {
        return circuitBreakerSleepWindowInMilliseconds;
    }

    public HystrixProperty<Integer> executionIsolationSemaphoreMaxConcurrentRequests() {
        return executionIsolationSemaphoreMaxConcurrentRequests;
    }

    public HystrixProperty<ExecutionIsolationStrategy> executionIsolationStrategy() {
        return executionIsolationStrategy;
    }

    public HystrixProperty<Boolean> executionIsolationThreadInterruptOnTimeout() {
        return executionIsolationThreadInterruptOnTimeout;
    }

    public HystrixProperty<Integer> executionIsolationThreadTimeoutInMilliseconds() {
        return executionIsolationThreadTimeoutInMilliseconds;
    }

    public HystrixProperty<Integer> fallbackIsolationSemaphoreMaxConcurrentRequests() {
        return fallbackIsolationSemaphoreMaxConcurrentRequests;
    }

    public HystrixProperty<Boolean> metricsRollingPercentileEnabled() {
        return metricsRollingPercentileEnabled;
    }

    public HystrixProperty<Integer> metricsRollingStatisticalWindowInMilliseconds() {
        return metricsRollingStatisticalWindowInMilliseconds;
    }

    public HystrixProperty<Integer> metricsRollingStatisticalWindowBuckets() {
        return metricsRollingStatisticalWindowBuckets;
    }

    public HystrixProperty<Boolean> requestCacheEnabled() {
        return requestCacheEnabled;
    }

    public HystrixProperty<Boolean> requestLogEnabled() {
        return requestLogEnabled;
    }

    /** The name of a thread pool to use instead of the command's own, or null. */
    public HystrixProperty<String> executionIsolationThreadPoolKeyOverride() {
        return executionIsolationThreadPoolKeyOverride;
    }

    public static Setter Setter() {
        return new Setter();
    }

    /** Values given in code; unset ones are null. */
    public static class Setter {
        /**
         * Only five settings have a with method in this stub, while Hystrix's Setter offers one
         * for each setting; the other fields here can never be set, so they stay null and their
         * settings always take the default.
         */
        private Boolean circuitBreakerEnabled;
        private Integer circuitBreakerErrorThresholdPercentage;
        private Boolean circuitBreakerForceClosed;
        private Boolean circuitBreakerForceOpen;
        private Integer circuitBreakerRequestVolumeThreshold;
        private Integer circuitBreakerSleepWindowInMilliseconds;
        private Integer executionIsolationSemaphoreMaxConcurrentRequests;
        private ExecutionIsolationStrategy executionIsolationStrategy;
        private Boolean executionIsolationThreadInterruptOnTimeout;
        private Integer executionIsolationThreadTimeoutInMilliseconds;
        private Integer fallbackIsolationSemaphoreMaxConcurrentRequests;
        private Boolean metricsRollingPercentileEnabled;
        private Integer metricsRollingStatisticalWindowInMilliseconds;
        private Integer metricsRollingStatisticalWindowBuckets;
        private Boolean requestCacheEnabled;
        private Boolean requestLogEnabled;

        public Setter withCircuitBreakerEnabled(boolean value) {
            this.circuitBreakerEnabled = value;
            return this;
        }

        public Boolean getCircuitBreakerEnabled() {
            return circuitBreakerEnabled;
        }

        public Integer getCircuitBreakerErrorThresholdPercentage() {
            return circuitBreakerErrorThresholdPercentage;
        }

        public Setter withCircuitBreakerForceClosed(boolean value) {
            this.circuitBreakerForceClosed = value;
            return this;
        }

        public Boolean getCircuitBreakerForceClosed() {
            return circuitBreakerForceClosed;
        }

        public Boolean getCircuitBreakerForceOpen() {
            return circuitBreakerForceOpen;
        }

        public Integer getCircuitBreakerRequestVolumeThreshold() {
            return circuitBreakerRequestVolumeThreshold;
        }

        public Integer getCircuitBreakerSleepWindowInMilliseconds() {
            return circuitBreakerSleepWindowInMilliseconds;
        }

        public Integer getExecutionIsolationSemaphoreMaxConcurrentRequests() {
            return executionIsolationSemaphoreMaxConcurrentRequests;
        }

        public Setter withExecutionIsolationStrategy(ExecutionIsolationStrategy value) {
            this.executionIsolationStrategy = value;
            return this;
        }

        public ExecutionIsolationStrategy getExecutionIsolationStrategy() {
            return executionIsolationStrategy;
        }

        public Boolean getExecutionIsolationThreadInterruptOnTimeout() {
            return executionIsolationThreadInterruptOnTimeout;
        }

        public Integer getExecutionIsolationThreadTimeoutInMilliseconds() {
            return executionIsolationThreadTimeoutInMilliseconds;
        }

        public Integer getFallbackIsolationSemaphoreMaxConcurrentRequests() {
            return fallbackIsolationSemaphoreMaxConcurrentRequests;
        }

        public Setter withMetricsRollingPercentileEnabled(boolean value) {
            this.metricsRollingPercentileEnabled = value;
            return this;
        }

        public Boolean getMetricsRollingPercentileEnabled() {
            return metricsRollingPercentileEnabled;
        }

        public Setter withMetricsRollingStatisticalWindowInMilliseconds(int value) {
            this.metricsRollingStatisticalWindowInMilliseconds = value;
            return this;
        }

        public Integer getMetricsRollingStatisticalWindowInMilliseconds() {
            return metricsRollingStatisticalWindowInMilliseconds;
        }

        public Integer getMetricsRollingStatisticalWindowBuckets() {
            return metricsRollingStatisticalWindowBuckets;
        }

        public Boolean getRequestCacheEnabled() {
            return requestCacheEnabled;
        }

        public Boolean getRequestLogEnabled() {
            return requestLogEnabled;
        }
    }
}
