package com.netflix.logging;

/**
 * Nanosecond tracer.
 * <p>
 * A {@link Tracer} implementation that gauges time in nanoseconds.
 * 
 * 
 */

public class NanoTracer extends Tracer {

    public NanoTracer(String name) {
        mName = name + "-NANOS";
    }

    /**
     * @see Tracer#startTracer()
     */
    @Override
    public void startTracer() {
        mStartTime = System.nanoTime();
    }

    @Override
    public void startTracer(long timeSoFar) {
        mStartTime = System.nanoTime() - timeSoFar;
    }

    /**
     * @see Tracer#stopTracer()
     */
    @Override
    public long stopTracer() {
        mEndTime = System.nanoTime();
        return duration();
    }

}
