/*
 * Counts failed requests for one request name in an atomic counter and exposes that count to the
 * monitor registry as a counter data source. initialize registers the object under the platform
 * namespace and shutdown unregisters it. completed adds one per call and clear sets the count back
 * to zero.
 */
package com.netflix.niws.client;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Collect load balancing errors grouped by different target applications(clients).
 *
 */
public class NIWSErrorStats {

    private static final ILog LOGGER = LogManager.getLogger(NIWSErrorStats.class);

    @MonitorId
    private final String name;

    // total number of errors
    private final AtomicLong numErrors = new AtomicLong(0);

    public NIWSErrorStats(String name) {
        this.name = name;
    }

    public void initialize() {
        MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, this);
    }

    public void shutdown() {
        MonitorRegistry.getInstance().unRegisterObject(this);
    }

    public void clear() {
        numErrors.set(0);
    }

    /**
     * The info argument is never read, so each call counts as exactly one error whatever the
     * request recorded.
     */
    public void completed(NIWSRequestStat info) {
        numErrors.incrementAndGet();
    }


    @Monitor(dataSourceName = "NumErrors", type = DataSourceType.COUNTER, description = "Number of failed requests")
    public long getNumErrors() {
        return numErrors.get();
    }

}
