package com.netflix.monitoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

public class MonitorRegistryTest {

    static class ClientStats {
        @MonitorId
        private final String name;

        @Monitor(dataSourceName = "numRequests", type = DataSourceType.COUNTER)
        private final AtomicLong requests = new AtomicLong();

        ClientStats(String name) {
            this.name = name;
        }

        @com.netflix.servo.annotations.Monitor(name = "avgLatency")
        public double getAvgLatency() {
            return 2.5;
        }
    }

    @Test
    public void registeredObjectIsAnMBeanWhoseAttributesAreItsLiveValues() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ClientStats stats = new ClientStats("client, one");
        MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, stats);
        ObjectName[] names = MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.PLATFORM);
        assertEquals(1, names.length);
        ObjectName name = names[0];
        assertEquals(MonitorRegistry.DOMAIN, name.getDomain());
        assertEquals("ClientStats", name.getKeyProperty("name"));
        assertEquals("client, one", ObjectName.unquote(name.getKeyProperty("instance")));
        assertEquals(0, MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.APPLICATION).length);

        stats.requests.addAndGet(7);
        CompositeData requests = (CompositeData) mbs.getAttribute(name, "numRequests");
        assertEquals(7L, requests.get("CurrentValue"));
        assertEquals("COUNTER", requests.get("Type"));
        CompositeData latency = (CompositeData) mbs.getAttribute(name, "avgLatency");
        assertEquals(2.5, (Double) latency.get("CurrentValue"), 0.0);
        assertEquals("GAUGE", latency.get("Type"));

        MonitorRegistry.getInstance().unRegisterObject(stats);
        assertFalse(mbs.isRegistered(name));
        assertArrayEquals(new ObjectName[0],
                MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.PLATFORM));
    }
}
