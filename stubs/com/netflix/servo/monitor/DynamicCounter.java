/*
 * Stand-in for the outside servo DynamicCounter: counters made on first use for each name and
 * tags, registered with DefaultMonitorRegistry.
 */
package com.netflix.servo.monitor;

import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.tag.TagList;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DynamicCounter {

    /**
     * Counters stay in this map for good, whereas servo's DynamicCounter drops counters that go
     * unused for a while.
     */
    private static final ConcurrentMap<MonitorConfig, Counter> COUNTERS = new ConcurrentHashMap<MonitorConfig, Counter>();

    private DynamicCounter() {
    }

    public static void increment(MonitorConfig config) {
        Counter counter = COUNTERS.get(config);
        if (counter == null) {
            Counter created = new Counter(config);
            counter = COUNTERS.putIfAbsent(config, created);
            if (counter == null) {
                counter = created;
                DefaultMonitorRegistry.getInstance().register(created);
            }
        }
        counter.increment();
    }

    public static void increment(String name) {
        increment(MonitorConfig.builder(name).build());
    }

    public static void increment(String name, TagList tags) {
        increment(MonitorConfig.builder(name).withTags(tags).build());
    }
}
