/*
 * Supplies the SMA latency-scoring strategy with settings looked up by property name, each built
 * from a caller-supplied prefix plus the lower-camel form of a Property constant. The window size
 * is read once, default 100, for the superclass constructor. The other five settings become
 * property objects whose defaults are the superclass values. The overridden getters read those
 * objects on each call, so any caller of them, including the superclass through normal dispatch,
 * gets the property values.
 */
package com.netflix.cassandra.config;

import com.google.common.base.CaseFormat;
import com.netflix.astyanax.connectionpool.impl.SmaLatencyScoreStrategyImpl;
import com.netflix.config.FastProperty;

public class PropertySmaLatencyScoreStrategy extends SmaLatencyScoreStrategyImpl {
    enum Property {
        LATENCY_AWARE_WINDOW_SIZE, 
        LATENCY_AWARE_UPDATE_INTERVAL, 
        LATENCY_AWARE_RESET_INTERVAL, 
        LATENCY_AWARE_KEEP_RATIO, 
        LATENCY_AWARE_BADNESS_THRESHOLD, 
        LATENCY_AWARE_BLOCKED_THRESHOLD;
    }
    
    private FastProperty.IntProperty FAST_LATENCY_AWARE_UPDATE_INTERVAL;
    private FastProperty.IntProperty FAST_LATENCY_AWARE_RESET_INTERVAL;
    private FastProperty.DoubleProperty FAST_LATENCY_AWARE_KEEP_RATIO;
    private FastProperty.DoubleProperty FAST_LATENCY_AWARE_BADNESS_THRESHOLD;
    private FastProperty.IntProperty FAST_LATENCY_AWARE_BLOCKED_THRESHOLD;
        
    public PropertySmaLatencyScoreStrategy(String propertyPrefix) {
        // Besides the property-driven window size, the constants 10000, 60000 and 4.0 go straight
        // to the superclass and have no property key here; the super getters below take their
        // defaults from whatever the superclass holds after this call.
        super(10000, 60000, FastProperty
                .getInstance(
                        propertyPrefix
                                + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_AWARE_WINDOW_SIZE.name()))
                .getInteger(100), 4.0);

        // super. is required: the overridden getters read fields that are still null at this
        // point, so calling them would throw.
        FAST_LATENCY_AWARE_RESET_INTERVAL = new FastProperty.IntProperty(
                propertyPrefix
                        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_AWARE_RESET_INTERVAL.name()),
                super.getResetInterval());        
        FAST_LATENCY_AWARE_UPDATE_INTERVAL = new FastProperty.IntProperty(
                propertyPrefix
                        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_AWARE_UPDATE_INTERVAL.name()),
                super.getUpdateInterval());
        FAST_LATENCY_AWARE_BADNESS_THRESHOLD = new FastProperty.DoubleProperty(
                propertyPrefix
                        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_AWARE_BADNESS_THRESHOLD.name()),
                super.getScoreThreshold());
        FAST_LATENCY_AWARE_BLOCKED_THRESHOLD = new FastProperty.IntProperty(
                propertyPrefix
                        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_AWARE_BLOCKED_THRESHOLD.name()),
                super.getBlockedThreshold());                        
        FAST_LATENCY_AWARE_KEEP_RATIO = new FastProperty.DoubleProperty(
                propertyPrefix
                        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_AWARE_KEEP_RATIO.name()),
                super.getKeepRatio());                        
    }

    /**
     * Every getter returns the property object's current value instead of a value stored at
     * construction.
     */
    @Override
    public int getUpdateInterval() {
        return FAST_LATENCY_AWARE_UPDATE_INTERVAL.get();
    }

    @Override
    public int getResetInterval() {
        return FAST_LATENCY_AWARE_RESET_INTERVAL.get();
    }

    @Override
    public double getScoreThreshold() {
        return FAST_LATENCY_AWARE_BADNESS_THRESHOLD.get();
    }

    @Override
    public int getBlockedThreshold() {
        return FAST_LATENCY_AWARE_BLOCKED_THRESHOLD.get();
    }

    @Override
    public double getKeepRatio() {
        return FAST_LATENCY_AWARE_KEEP_RATIO.get();
    }
}
