package com.netflix.logging;

/**
 * Microsecond tracer.
 * <p>
 * A {@link Tracer} implementation that gauges time in microseconds.
 * 
 */

public class MicroTracer extends Tracer {

    public MicroTracer(String name) {
        mName = name + "-MICROS";
    }

    /**
     * @see Tracer#startTracer()
     */
    @Override
    public void startTracer() {
        // Microseconds on the nanoTime clock, not epoch time, so only the difference between two
        // readings means anything. A duration of 1500 is 1.5 ms.
        mStartTime = System.nanoTime() / 1000L;
    }

    @Override
    public void startTracer(long timeSoFar) {
        // timeSoFar must be given in microseconds here.
        mStartTime = System.nanoTime() / 1000L - timeSoFar;
    }

    /**
     * @see Tracer#stopTracer()
     */
    @Override
    public long stopTracer() {
        mEndTime = System.nanoTime() / 1000L;
        return duration();
    }

}
