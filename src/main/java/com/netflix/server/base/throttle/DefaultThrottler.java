/*
 * Decides per servlet request whether to throttle by counting requests in flight in static atomic
 * counters that every instance shares. shouldRequestBeThrottled increments the in-flight count and
 * compares it with a limit read on each call, while notifyAfterRequest decrements it. Callers must
 * therefore pair each check with exactly one notify, throttled or not, or the count creeps upward.
 * Throttled requests are tallied in a running total, in a rolling-window rate sized once at class
 * load and in a named logging counter, all exposed as monitors once an instance registers itself.
 */
package com.netflix.server.base.throttle;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.util.MeasuredRate;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;

/**
 * Throttling code, based on current number of concurrent requests.
 * Throttling occurs if the current concurrency exceeds a high
 * water mark.
 */
public class DefaultThrottler extends Throttler {
    /**
     * Incremented on every check and never decremented, so it counts all requests seen, unlike the
     * concurrent gauge below.
     */
    @Monitor(dataSourceName = "numCurrentRequests", type=DataSourceType.COUNTER)
    private static AtomicLong numCurrentRequestsForEpic = new AtomicLong();
    /**
     * Live in-flight count: it rises only in shouldRequestBeThrottled and falls only in
     * notifyAfterRequest.
     */
    @Monitor(dataSourceName = "numConcurrentRequests", type=DataSourceType.GAUGE)
    private static AtomicInteger numConcurrentRequests = new AtomicInteger();
    @Monitor(dataSourceName = "totalThrottledRequests", type=DataSourceType.COUNTER)
    private static AtomicLong totalThrottledRequests = new AtomicLong();
    /**
     * Assigned in the static block below, before any instance can use it.
     */
    private static MeasuredRate numThrottledRequestsInWindow;

    private static final String NUM_THROTTLED_REQUESTS_WINDOW =
        "netflix.server.base.num.throttled.requests.window.millis";
    private static final long DEFAULT_NUM_THROTTLED_REQUESTS_WINDOW = 300000;
    private static ILog logger = LogManager.getLogger(DefaultThrottler.class);

    // set up a rolling window to measure the number of throttling events
    static {
        // The default of 300000 ms gives a five-minute window; the configured value is read only
        // here at class load, so later changes are not picked up.
        long numThrottledRequestsWindow = DEFAULT_NUM_THROTTLED_REQUESTS_WINDOW;
        try {
            NetflixConfiguration netConf = NetflixConfiguration.getConfigInstance();
            if (netConf != null) {
                numThrottledRequestsWindow = netConf.getLong(NUM_THROTTLED_REQUESTS_WINDOW,
                    DEFAULT_NUM_THROTTLED_REQUESTS_WINDOW);
            }
        } catch (Exception e) {
            // A failure reading configuration falls back to the default instead of failing class
            // initialization.
            logger.warn("Unable to get value for " + NUM_THROTTLED_REQUESTS_WINDOW + ", falling " +
                "back to default of " + DEFAULT_NUM_THROTTLED_REQUESTS_WINDOW);
            numThrottledRequestsWindow = DEFAULT_NUM_THROTTLED_REQUESTS_WINDOW;
        }
        numThrottledRequestsInWindow = new MeasuredRate(numThrottledRequestsWindow);
    }

    private static final String MAX_CONCURRENT_REQUESTS_FOR_THROTTLING =
        "netflix.server.base.max.concurrent.requests";
    /**
     * An int count can never exceed Integer.MAX_VALUE, so this default effectively disables
     * throttling.
     */
    private static final int MAX_CONCURRENT_REQUESTS_DEFAULT = Integer.MAX_VALUE;
    private static final FastProperty.IntProperty MAX_CONCURRENT_REQUESTS =
        new FastProperty.IntProperty(MAX_CONCURRENT_REQUESTS_FOR_THROTTLING, MAX_CONCURRENT_REQUESTS_DEFAULT);

    private static final String COUNTER_NAME = "BASE_SERVER: REQUESTS_THROTTLED";


    public DefaultThrottler() {
        // Registration exposes the annotated static fields and the gauge method; each new instance
        // registers again.
        MonitorRegistry.getInstance().registerObject(this);
    }

    /**
     * Check the number of inflight requests for this server, and throttle
     * the requests if the number of inflight requests exceeds a high water
     * mark.
     */
    @Override
    public boolean shouldRequestBeThrottled(ServletRequest request) throws IOException {
        // Incrementing before the comparison counts this request itself, so with a limit of 100
        // the 101st concurrent request sees 101 and is throttled; a throttled request stays
        // counted until notifyAfterRequest.
        int concurrent = numConcurrentRequests.incrementAndGet();
        numCurrentRequestsForEpic.incrementAndGet();
        // Read on every call so that a changed limit takes effect without a restart.
        int maxConcurrent = MAX_CONCURRENT_REQUESTS.get();

        if (concurrent > maxConcurrent) {
            totalThrottledRequests.incrementAndGet();
            numThrottledRequestsInWindow.increment();
            Counter.increment(COUNTER_NAME);
            return true;
        }

        return false;
    }

    /**
     * Decrement the number of concurrent requests.
     */
    @Override
    public void notifyAfterRequest(ServletRequest request) throws IOException {
        // Must run once for each shouldRequestBeThrottled call, including throttled ones, because
        // that call incremented the count whatever its outcome.
        numConcurrentRequests.decrementAndGet();
    }

    @Monitor(dataSourceName = "numThrottledRequestsInWindow", type=DataSourceType.GAUGE)
    public static long getNumThrottledRequestsInWindow() {
        return numThrottledRequestsInWindow.getCount();
    }
}
