/*
 * Builds thread pool settings (core size, keep-alive minutes, queue limits, statistics window
 * length and bucket count) whose values come from dynamic properties. The constructor makes one
 * property per setting through getProperty. Each property chains a per-pool key with a prefix-wide
 * default key. It is wrapped so that a null result falls back to the value the superclass built
 * from the builder. The overridden accessors hand out these fields, so callers read the dynamic
 * values rather than the superclass's.
 */
package com.netflix.nfhystrix.plugins;

import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty;
import com.netflix.hystrix.strategy.properties.HystrixProperty;

/**
 * Thread pool properties resolved from Archaius dynamic properties under the given prefix:
 * <p>
 * <ol>
 * <li>The per-thread-pool property, using the builder value as its default</li>
 * <li>The prefix-wide default property</li>
 * <li>If neither yields a value, the Hystrix default value</li>
 * </ol>
 */

public class NFHystrixPropertiesThreadPool extends HystrixThreadPoolProperties {

    public final HystrixProperty<Integer> corePoolSize;
    public final HystrixProperty<Integer> keepAliveTime;
    public final HystrixProperty<Integer> maxQueueSize;
    public final HystrixProperty<Integer> queueSizeRejectionThreshold;
    public final HystrixProperty<Integer> threadPoolRollingNumberStatisticalWindow;
    public final HystrixProperty<Integer> threadPoolRollingNumberStatisticalWindowBuckets;

    /**
     * Uses "nf.dependency" as the prefix, so keys look like
     * nf.dependency.threadPool.<poolName>.coreSize.
     */
    public NFHystrixPropertiesThreadPool(HystrixThreadPoolKey key, HystrixThreadPoolProperties.Setter builder) {
        this(key, builder, "nf.dependency");
    }

    protected NFHystrixPropertiesThreadPool(HystrixThreadPoolKey key, HystrixThreadPoolProperties.Setter builder, String propertyPrefix) {
        // Must run first, because the super accessors passed below supply the fallback for every
        // property.
        super(key, builder);
        // For a pool named "Foo", core size is read from nf.dependency.threadPool.Foo.coreSize,
        // then nf.dependency.threadPool.defaultCoreSize, and finally from the superclass's
        // coreSize().
        corePoolSize = getProperty(propertyPrefix, key, "coreSize", "defaultCoreSize", builder.getCoreSize(), super.coreSize());
        keepAliveTime = getProperty(propertyPrefix, key, "keepAliveTimeMinutes", "defaultKeepAliveTimeMinutes", builder.getKeepAliveTimeMinutes(), super.keepAliveTimeMinutes());
        maxQueueSize = getProperty(propertyPrefix, key, "maxQueueSize", "defaultMaxQueueSize", builder.getMaxQueueSize(), super.maxQueueSize());
        queueSizeRejectionThreshold = getProperty(propertyPrefix, key, "queueSizeRejectionThreshold", "defaultQueueSizeRejectionThreshold", builder.getQueueSizeRejectionThreshold(), super.queueSizeRejectionThreshold());

        // The key names here ("statisticalWindow" and "statisticalWindowBuckets") differ from the
        // accessor names they back.
        threadPoolRollingNumberStatisticalWindow = getProperty(propertyPrefix, key, "statisticalWindow", "defaultStatisticalWindow", builder.getMetricsRollingStatisticalWindowInMilliseconds(), super.metricsRollingStatisticalWindowInMilliseconds());
        threadPoolRollingNumberStatisticalWindowBuckets = getProperty(propertyPrefix, key, "statisticalWindowBuckets", "defaultStatisticalWindowBuckets", builder.getMetricsRollingStatisticalWindowBuckets(), super.metricsRollingStatisticalWindowBuckets());
    }

    /**
     * Builds the key names from the prefix, the pool key's name() and the given suffixes, so two
     * pools with the same name share the per-pool key.
     */
    private static HystrixProperty<Integer> getProperty(String propertyPrefix, HystrixThreadPoolKey key, String instanceProperty, String defaultProperty, Integer builderOverrideValue, HystrixProperty<Integer> defaultFromHystrix) {

        // The per-pool link defaults to the builder value and the prefix-wide link defaults to
        // null, so the chain can yield null. The wrapper then turns that null into the Hystrix
        // default.
        return new PropertyWithFallbackToHystrixDefault<Integer>(new HystrixPropertiesChainedArchaiusProperty.IntegerProperty(
                new HystrixPropertiesChainedArchaiusProperty.DynamicIntegerProperty(propertyPrefix + ".threadPool." + key.name() + "." + instanceProperty, builderOverrideValue),
                new HystrixPropertiesChainedArchaiusProperty.DynamicIntegerProperty(propertyPrefix + ".threadPool." + defaultProperty, null)), defaultFromHystrix);

    }

    @Override
    public HystrixProperty<Integer> coreSize() {
        return corePoolSize;
    }

    @Override
    public HystrixProperty<Integer> keepAliveTimeMinutes() {
        return keepAliveTime;
    }

    @Override
    public HystrixProperty<Integer> maxQueueSize() {
        return maxQueueSize;
    }

    @Override
    public HystrixProperty<Integer> queueSizeRejectionThreshold() {
        return queueSizeRejectionThreshold;
    }

    @Override
    public HystrixProperty<Integer> metricsRollingStatisticalWindowInMilliseconds() {
        return threadPoolRollingNumberStatisticalWindow;
    }

    @Override
    public HystrixProperty<Integer> metricsRollingStatisticalWindowBuckets() {
        return threadPoolRollingNumberStatisticalWindowBuckets;
    }


    /**
     * Adds a last fallback to a chained property: the chain's value is used whenever it is not
     * null.
     */
    private static class PropertyWithFallbackToHystrixDefault<T> implements HystrixProperty<T> {
        private final HystrixPropertiesChainedArchaiusProperty.ChainLink<T> property;
        private final HystrixProperty<T> fallback;


        public PropertyWithFallbackToHystrixDefault(HystrixPropertiesChainedArchaiusProperty.ChainLink<T> _property, HystrixProperty<T> _fallback) {
            property = _property;
            fallback = _fallback;
        }

        @Override
        public T get() {
            // Both sources are read on every call, so changes to the dynamic properties are seen
            // without rebuilding this object.
            T v = property.get();
            if (v == null) {
                return fallback.get();
            }
            return v;
        }
    }
}
