/*
 * Stand-in for the outside servo DynamicTimer: timers made on first use for each name and tags,
 * registered with DefaultMonitorRegistry.
 */
package com.netflix.servo.monitor;

import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.tag.TagList;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public final class DynamicTimer {

    /**
     * Timers stay in this map for good, whereas servo's DynamicTimer drops timers that go unused
     * for a while.
     */
    private static final ConcurrentMap<MonitorConfig, Timer> TIMERS = new ConcurrentHashMap<MonitorConfig, Timer>();

    private DynamicTimer() {
    }

    private static Timer get(MonitorConfig config, TimeUnit unit) {
        Timer timer = TIMERS.get(config);
        if (timer == null) {
            Timer created = new Timer(config, unit);
            timer = TIMERS.putIfAbsent(config, created);
            if (timer == null) {
                timer = created;
                DefaultMonitorRegistry.getInstance().register(created);
            }
        }
        return timer;
    }

    public static Stopwatch start(MonitorConfig config, TimeUnit unit) {
        return get(config, unit).start();
    }

    public static Stopwatch start(String name, TagList tags) {
        return start(MonitorConfig.builder(name).withTags(tags).build(), TimeUnit.MILLISECONDS);
    }

    /** tags are key, value pairs. */
    public static Stopwatch start(String name, String... tags) {
        MonitorConfig.Builder builder = MonitorConfig.builder(name);
        for (int i = 0; i + 1 < tags.length; i += 2) {
            builder.withTag(tags[i], tags[i + 1]);
        }
        return start(builder.build(), TimeUnit.MILLISECONDS);
    }

    public static void record(MonitorConfig config, long duration, TimeUnit unit) {
        get(config, TimeUnit.MILLISECONDS).record(duration, unit);
    }
}
