/*
 * Keeps per-server counters that callers update as requests start, finish and fail, and that the
 * zone-aware balancer reads. The counters are atomics, so each update needs no lock. The
 * response-time sum and count are guarded together by the instance monitor, so the average always
 * reads a matching pair. The circuit counts as tripped while successive connection failures stay
 * at or above the threshold, until clearSuccessiveConnectionFailureCount resets them.
 */
package com.netflix.loadbalancer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Request statistics of one server: active requests, totals, failures and response times.
 * A server whose successive connection failures reach the threshold counts as tripped.
 */
public class ServerStats {

    static final int CONNECTION_FAILURE_THRESHOLD = 3;

    private final Server server;
    private final AtomicInteger activeRequestsCount = new AtomicInteger();
    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicInteger successiveConnectionFailureCount = new AtomicInteger();
    private final AtomicLong failureCount = new AtomicLong();
    /**
     * Written and read only under this object's lock, together with responseCount.
     */
    private double totalResponseTime;
    private long responseCount;

    public ServerStats(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    public void incrementActiveRequestsCount() {
        activeRequestsCount.incrementAndGet();
    }

    public void decrementActiveRequestsCount() {
        // A decrement past zero, when there are more decrements than increments, is set back to 0
        // so the count does not stay negative.
        if (activeRequestsCount.decrementAndGet() < 0) {
            activeRequestsCount.set(0);
        }
    }

    public void incrementNumRequests() {
        totalRequests.incrementAndGet();
    }

    public synchronized void noteResponseTime(double msecs) {
        totalResponseTime += msecs;
        responseCount++;
    }

    public synchronized double getResponseTimeAvg() {
        // Before any response the average is 0 instead of a division by zero; for example, times
        // of 10 and 30 give 40 / 2 = 20.
        return responseCount == 0 ? 0 : totalResponseTime / responseCount;
    }

    public void incrementSuccessiveConnectionFailureCount() {
        successiveConnectionFailureCount.incrementAndGet();
    }

    public void clearSuccessiveConnectionFailureCount() {
        successiveConnectionFailureCount.set(0);
    }

    public void addToFailureCount() {
        failureCount.incrementAndGet();
    }

    public long getFailureCount() {
        return failureCount.get();
    }

    public boolean isCircuitBreakerTripped() {
        // With a threshold of 3, one or two successive failures do not trip the circuit, but the
        // third does.
        return successiveConnectionFailureCount.get() >= CONNECTION_FAILURE_THRESHOLD;
    }

    @Override
    public String toString() {
        return "[Server:" + server + ";Zone:" + server.getZone() + ";Total Requests:" + totalRequests
                + ";Successive connection failure:" + successiveConnectionFailureCount + ";Active Connections:"
                + activeRequestsCount + ";total failure count:" + failureCount + ";average resp time:"
                + getResponseTimeAvg() + "]";
    }
}
