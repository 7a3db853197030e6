package com.netflix.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts events in fixed time windows: {@link #getCurrentCount()} is the count so far in the
 * current window, {@link #getCount()} the count of the last complete window.
 */
public class MeasuredRate {
    private final AtomicLong lastBucket = new AtomicLong(0);
    private final AtomicLong currentBucket = new AtomicLong(0);
    private final long sampleInterval;
    private long windowStart;

    /**
     * @param sampleInterval the window length in milliseconds
     */
    public MeasuredRate(long sampleInterval) {
        this.sampleInterval = sampleInterval;
        this.windowStart = System.currentTimeMillis();
    }

    /**
     * @return the number of events in the last complete window (0 if it saw none)
     */
    public long getCount() {
        checkAndResetWindow();
        return lastBucket.get();
    }

    /**
     * @return the number of events so far in the current window
     */
    public long getCurrentCount() {
        checkAndResetWindow();
        return currentBucket.get();
    }

    public void increment() {
        checkAndResetWindow();
        currentBucket.incrementAndGet();
    }

    private synchronized void checkAndResetWindow() {
        long now = System.currentTimeMillis();
        long elapsed = now - windowStart;
        if (elapsed < sampleInterval) {
            return;
        }
        // Only the window just ended counts as the last one; if more than one window went by,
        // the last one saw no events.
        long count = currentBucket.getAndSet(0);
        lastBucket.set(elapsed < 2 * sampleInterval ? count : 0);
        windowStart = now - (elapsed % sampleInterval);
    }
}
