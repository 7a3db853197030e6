/*
 * A read-timeout deadline counted from construction, ordered by remaining time so the DelayQueue
 * in ReadTimeoutExecutor releases it once the current read timeout has elapsed and calls timedOut.
 */
package com.netflix.geoclient.dao.pipeline;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

abstract class ReadTimeoutTask implements Delayed {

    private final long startMs = System.currentTimeMillis();

    @Override
    public long getDelay(TimeUnit unit) {
        long elapsedMs = System.currentTimeMillis() - startMs;
        // The timeout is read on every call, e.g. 1000 ms after 400 ms leaves 600 ms; the value
        // turns negative once the deadline passes.
        long remainingMs = PipelineProperties.get().getReadTimeoutMs() - elapsedMs;
        return unit.convert(remainingMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed rhs) {
        if (rhs == this) {
            return 0;
        }
        long d = getDelay(TimeUnit.MILLISECONDS) - rhs.getDelay(TimeUnit.MILLISECONDS);
        return d == 0 ? 0 : ((d < 0) ? -1 : 1);
    }

    public abstract void timedOut();
}
