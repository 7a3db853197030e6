/*
 * Stand-in for the outside servo Timer: counts recorded durations and adds them up. Its value is
 * the total time in its unit; its sub-monitors give the count and the total time.
 */
package com.netflix.servo.monitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Servo's Timer is an interface that BasicTimer and StatsTimer implement; this stub makes it a
 * class that only counts and sums durations, so StatsTimer here keeps no further statistics.
 */
public class Timer implements CompositeMonitor<Long> {

    private final MonitorConfig config;
    private final TimeUnit unit;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();
    private final List<Monitor<?>> monitors;

    public Timer(MonitorConfig config, TimeUnit unit) {
        this.config = config;
        this.unit = unit;
        this.monitors = Collections.unmodifiableList(Arrays.<Monitor<?>>asList(
                new Statistic("count") {
                    @Override
                    public Long getValue() {
                        return count.get();
                    }
                },
                new Statistic("totalTime") {
                    @Override
                    public Long getValue() {
                        return Timer.this.getValue();
                    }
                }));
    }

    public Stopwatch start() {
        return new Stopwatch(this);
    }

    public void record(long duration, TimeUnit durationUnit) {
        count.incrementAndGet();
        totalNanos.addAndGet(durationUnit.toNanos(duration));
    }

    @Override
    public MonitorConfig getConfig() {
        return config;
    }

    @Override
    public Long getValue() {
        return unit.convert(totalNanos.get(), TimeUnit.NANOSECONDS);
    }

    @Override
    public List<Monitor<?>> getMonitors() {
        return monitors;
    }

    private abstract class Statistic implements Monitor<Long> {
        private final MonitorConfig statConfig;

        Statistic(String statistic) {
            statConfig = config.withAdditionalTag("statistic", statistic);
        }

        @Override
        public MonitorConfig getConfig() {
            return statConfig;
        }
    }
}
