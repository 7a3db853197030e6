package com.netflix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.monitor.CompositeMonitor;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.Stopwatch;
import com.netflix.servo.tag.SortedTagList;

public class MetricsTest {

    static class Stats {
        final AtomicLong calls = new AtomicLong();

        @com.netflix.servo.annotations.Monitor(name = "calls", type = DataSourceType.COUNTER)
        long getCalls() {
            return calls.get();
        }
    }

    private static Monitor<?> registered(String name, String tagKey, String tagValue) {
        for (Monitor<?> m : DefaultMonitorRegistry.getInstance().getRegisteredMonitors()) {
            if (m.getConfig().getName().equals(name)
                    && (tagKey == null || tagValue.equals(m.getConfig().getTags().getValue(tagKey)))) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void dynamicCountersAndTimersCountPerNameAndTags() {
        DynamicCounter.increment("metrics.test.requests");
        DynamicCounter.increment("metrics.test.requests", SortedTagList.builder().withTag("type", "a").build());
        DynamicCounter.increment(MonitorConfig.builder("metrics.test.requests").withTag("type", "a").build());
        assertEquals(1L, ((Number) registeredUntagged("metrics.test.requests").getValue()).longValue());
        assertEquals(2L, ((Number) registered("metrics.test.requests", "type", "a").getValue()).longValue());

        DynamicTimer.record(MonitorConfig.builder("metrics.test.latency").build(), 30, TimeUnit.MILLISECONDS);
        Stopwatch watch = DynamicTimer.start("metrics.test.latency", "op", "x");
        watch.stop();
        DynamicTimer.record(MonitorConfig.builder("metrics.test.latency").build(), 2, TimeUnit.SECONDS);
        assertEquals(2030L, ((Number) registeredUntagged("metrics.test.latency").getValue()).longValue());
        Map<String, Object> stats = new HashMap<String, Object>();
        for (Monitor<?> m : ((CompositeMonitor<?>) registeredUntagged("metrics.test.latency")).getMonitors()) {
            stats.put(m.getConfig().getTags().getValue("statistic"), m.getValue());
        }
        assertEquals(2L, stats.get("count"));
        assertTrue(watch.getDuration(TimeUnit.NANOSECONDS) >= 0);
        assertEquals(1L, ((Number) ((CompositeMonitor<?>) registered("metrics.test.latency", "op", "x"))
                .getMonitors().get(0).getValue()).longValue());
    }

    private static Monitor<?> registeredUntagged(String name) {
        for (Monitor<?> m : DefaultMonitorRegistry.getInstance().getRegisteredMonitors()) {
            if (m.getConfig().getName().equals(name) && m.getConfig().getTags().asMap().isEmpty()) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void registeredObjectExposesItsAnnotatedValuesUntilUnregistered() {
        Stats stats = new Stats();
        Monitors.registerObject("metrics.test.stats", stats);
        stats.calls.addAndGet(3);
        CompositeMonitor<?> m = (CompositeMonitor<?>) registered("metrics.test.stats", "class", "Stats");
        assertEquals("calls", m.getMonitors().get(0).getConfig().getName());
        assertEquals(3L, m.getMonitors().get(0).getValue());
        Monitors.unregisterObject(stats);
        assertFalse(DefaultMonitorRegistry.getInstance().getRegisteredMonitors().contains(m));
    }
}
