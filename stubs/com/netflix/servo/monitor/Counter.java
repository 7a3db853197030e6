/*
 * Stand-in for the outside servo Counter: a monitor that counts up.
 */
package com.netflix.servo.monitor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Servo's Counter is an interface; here it is a class.
 */
public class Counter implements Monitor<Number> {

    private final MonitorConfig config;
    private final AtomicLong count = new AtomicLong();

    public Counter(MonitorConfig config) {
        this.config = config;
    }

    public void increment() {
        count.incrementAndGet();
    }

    @Override
    public MonitorConfig getConfig() {
        return config;
    }

    @Override
    public Number getValue() {
        return count.get();
    }
}
