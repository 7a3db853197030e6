/*
 * Supplies the EMA latency-scoring strategy with settings looked up by property name instead of
 * fixed values. The constructor builds each name from a caller-supplied prefix plus the
 * lower-camel form of a Property constant. It reads the window size once for the superclass
 * constructor, and wraps the other five settings in property objects whose defaults are the
 * superclass values. The overridden getters read those objects on every call, so any caller of
 * these getters, the superclass included through normal dispatch, gets the property values.
 */
package com.netflix.cassandra.config;

import com.google.common.base.CaseFormat;
import com.netflix.astyanax.connectionpool.impl.EmaLatencyScoreStrategyImpl;
import com.netflix.config.FastProperty;

public class PropertyEmaLatencyScoreStrategy extends EmaLatencyScoreStrategyImpl {
    /**
     * Constants name the settings; each name() is converted from UPPER_UNDERSCORE to lower camel,
     * so LATENCY_AWARE_KEEP_RATIO becomes latencyAwareKeepRatio.
     */
    enum Property {
        LATENCY_AWARE_WINDOW_SIZE, 
        LATENCY_AWARE_UPDATE_INTERVAL, 
        LATENCY_AWARE_RESET_INTERVAL, 
        LATENCY_AWARE_KEEP_RATIO, 
        LATENCY_AWARE_BADNESS_THRESHOLD, 
        LATENCY_AWARE_BLOCKED_THRESHOLD;
    }
    
    /**
     * Assigned only in the constructor and null until then, which is why the constructor must not
     * reach the overridden getters that read them.
     */
    private FastProperty.IntProperty FAST_LATENCY_AWARE_UPDATE_INTERVAL;
    private FastProperty.IntProperty FAST_LATENCY_AWARE_RESET_INTERVAL;
    private FastProperty.DoubleProperty FAST_LATENCY_AWARE_KEEP_RATIO;
    private FastProperty.DoubleProperty FAST_LATENCY_AWARE_BADNESS_THRESHOLD;
    private FastProperty.IntProperty FAST_LATENCY_AWARE_BLOCKED_THRESHOLD;
        
    /**
     * The prefix is joined with no separator, so a prefix of "pool." yields keys such as
     * "pool.latencyAwareWindowSize"; a null prefix would become the text "null".
     */
    public PropertyEmaLatencyScoreStrategy(String propertyPrefix) {
        // Window size is fetched once, default 100, and passed to the superclass; it has no field
        // or getter here and is not read again after construction.
        super(FastProperty
                .getInstance(
                        propertyPrefix
                                + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_AWARE_WINDOW_SIZE.name()))
                .getInteger(100));

        // Each default is taken through super. so the superclass value is used; calling the
        // overridden getter here would dereference a field that is still null.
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

    /**
     * Reads every property at call time, so the text shows current values rather than those seen
     * at construction.
     */
    @Override
    public String toString() {
        return "PropertyEmaLatencyScoreStrategy [FAST_LATENCY_AWARE_UPDATE_INTERVAL="
                + FAST_LATENCY_AWARE_UPDATE_INTERVAL.get() + ", FAST_LATENCY_AWARE_RESET_INTERVAL="
                + FAST_LATENCY_AWARE_RESET_INTERVAL.get() + ", FAST_LATENCY_AWARE_KEEP_RATIO="
                + FAST_LATENCY_AWARE_KEEP_RATIO.get() + ", FAST_LATENCY_AWARE_BADNESS_THRESHOLD="
                + FAST_LATENCY_AWARE_BADNESS_THRESHOLD.get() + ", FAST_LATENCY_AWARE_BLOCKED_THRESHOLD="
                + FAST_LATENCY_AWARE_BLOCKED_THRESHOLD.get() + "]";
    }
}
