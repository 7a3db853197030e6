/*
 * Records finished, failed, disconnected and unfinished `RequestInfo` objects with
 * `RequestStatsManager`, then reads the per-name and aggregate CallStats monitors back through the
 * platform MBean server. `statsOf` finds a monitor by its name and instance key properties, and
 * `current` reads the CurrentValue item of one attribute. Percentile values appear only after a
 * publish interval, so the test polls for them. After `shutdownComponent` the monitors must be
 * gone.
 */
package com.netflix.tracing;

import com.netflix.config.NetflixConfiguration;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.server.context.RequestInfo;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Assert;
import org.junit.Test;

public class RequestStatsManagerTest {

    private static long current(ObjectName name, String attribute) throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Each attribute is composite open data; its CurrentValue item holds the number.
        return ((Number) ((CompositeData) mbs.getAttribute(name, attribute)).get("CurrentValue")).longValue();
    }

    private static ObjectName statsOf(String requestName) {
        for (ObjectName name : MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.APPLICATION)) {
            // The instance key may hold the request name plain or in its `ObjectName.quote` form,
            // and both are accepted.
            if ("CallStats".equals(name.getKeyProperty("name")) && (requestName.equals(name.getKeyProperty("instance"))
                    || ObjectName.quote(requestName).equals(name.getKeyProperty("instance")))) {
                return name;
            }
        }
        // Returns null when no such monitor is registered, as after shutdown.
        return null;
    }

    @Test
    public void recordsEachRequestUnderItsNameAndTheAggregateAsMonitors() throws Exception {
        // A 1000 ms publish interval lets the percentiles appear well within the polling loop's
        // 100 tries of 50 ms.
        NetflixConfiguration.getInstance().setProperty("netflix.platform.requeststats.publish_interval", "1000");
        RequestStatsManager manager = RequestStatsManager.getInstance();
        manager.initComponent();
        try {
            RequestInfo ok = new RequestInfo("getTitles");
            // The 30 ms sleep makes this request's total time at least 30 ms, which the 99th
            // percentile check relies on.
            Thread.sleep(30);
            ok.finished();
            RequestInfo failed = new RequestInfo("getTitles");
            failed.failed();
            failed.disconnected();
            manager.record(ok);
            manager.record(failed);
            // This request is never marked finished or failed, yet the aggregate counts it as both
            // completed and an error: 3 and 2, against 2 and 1 for getTitles.
            manager.record(new RequestInfo("getRatings"));

            ObjectName titles = statsOf("getTitles");
            // Two getTitles requests, one of them failed and disconnected, give 2 completed, 1
            // error and 1 disconnect.
            Assert.assertEquals(2, current(titles, "NumCompleted"));
            Assert.assertEquals(1, current(titles, "NumErrors"));
            Assert.assertEquals(1, current(titles, "NumDisconnect"));
            // the times of each publish interval are summed up at its end (and start the next)
            for (int i = 0; i < 100 && current(titles, "TotalTimePercentileNumValues") == 0; i++) {
                Thread.sleep(50);
            }
            // Both getTitles times were summed into the percentile at the end of the interval.
            Assert.assertEquals(2, current(titles, "TotalTimePercentileNumValues"));
            Assert.assertTrue(current(titles, "TotalTimeMillis99Percentile") >= 30);
            ObjectName all = statsOf("-all-requests-");
            Assert.assertEquals(3, current(all, "NumCompleted"));
            Assert.assertEquals(2, current(all, "NumErrors"));
        } finally {
            manager.shutdownComponent();
        }
        // shut down: the monitors are gone
        Assert.assertNull(statsOf("getTitles"));
    }
}
