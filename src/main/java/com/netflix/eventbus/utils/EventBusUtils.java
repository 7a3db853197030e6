package com.netflix.eventbus.utils;

import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.StatsTimer;

/**
 * Helpers of the event bus.
 */
public class EventBusUtils {

    /**
     * A timer of the given name. The collection window is the timer's own (the monitor library in
     * use keeps totals, not windows).
     */
    public static StatsTimer newStatsTimer(String monitorName, long collectionDurationInMillis) {
        return new StatsTimer(MonitorConfig.builder(monitorName).build());
    }
}
