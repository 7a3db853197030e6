/*
 * Stand-in for the outside servo Stopwatch: measures one duration and records it in its timer
 * when stopped.
 */
package com.netflix.servo.monitor;

import java.util.concurrent.TimeUnit;

public class Stopwatch {

    private final Timer timer;
    private final long startNanos = System.nanoTime();
    private long durationNanos = -1;

    Stopwatch(Timer timer) {
        this.timer = timer;
    }

    /** Stops the watch and records the duration; a second stop changes nothing. */
    public void stop() {
        synchronized (this) {
            if (durationNanos >= 0) {
                return;
            }
            durationNanos = System.nanoTime() - startNanos;
        }
        timer.record(durationNanos, TimeUnit.NANOSECONDS);
    }

    /** The measured duration, or the time so far while still running. */
    public synchronized long getDuration(TimeUnit unit) {
        long nanos = durationNanos >= 0 ? durationNanos : System.nanoTime() - startNanos;
        return unit.convert(nanos, TimeUnit.NANOSECONDS);
    }
}
