/*
 * Process-wide counts of CloudWatch sends that succeeded and failed, published through the
 * monitoring registry by their @Monitor fields.
 */
package com.netflix.monitoring.plugins;

import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorRegistry;

import java.util.concurrent.atomic.AtomicLong;

class CloudWatchStats {

    @Monitor(dataSourceName = "writes", type = DataSourceType.COUNTER)
    private final AtomicLong writes;

    @Monitor(dataSourceName = "errors", type = DataSourceType.COUNTER)
    private final AtomicLong errors;

    private CloudWatchStats() {
        this.writes = new AtomicLong(0);
        this.errors = new AtomicLong(0);
        // Registering here lets the registry read the annotated fields of the single instance.
        MonitorRegistry.getInstance().registerObject(this);
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates and registers
     * the instance exactly once.
     */
    private static class SingletonHolder {
        private static final CloudWatchStats INSTANCE = new CloudWatchStats();
    }

    static CloudWatchStats getInstance() {
        return SingletonHolder.INSTANCE;
    }

    static void incWrites() {
        getInstance().writes.incrementAndGet();
    }

    static void incErrors() {
        getInstance().errors.incrementAndGet();
    }
}
