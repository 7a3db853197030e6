/*
 * Registers an annotated stats object with MonitorRegistry in the PLATFORM namespace and checks
 * its JMX view. It must add exactly one ObjectName in MonitorRegistry.DOMAIN, with the simple
 * class name as the name key and the quoted @MonitorId value as the instance key. Each @Monitor
 * field and each servo-annotated getter becomes an attribute whose CompositeData holds the current
 * value and its type. Unregistering removes the bean, and the counts are taken relative to what
 * was already registered.
 */
package com.netflix.monitoring;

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
        /**
         * The id contains a comma, which an ObjectName value allows only when quoted, hence the
         * unquote in the test.
         */
        @MonitorId
        private final String name;

        @Monitor(dataSourceName = "numRequests", type = DataSourceType.COUNTER)
        private final AtomicLong requests = new AtomicLong();

        ClientStats(String name) {
            this.name = name;
        }

        /**
         * A servo annotation with no type; the registry reports it as GAUGE.
         */
        @com.netflix.servo.annotations.Monitor(name = "avgLatency")
        public double getAvgLatency() {
            return 2.5;
        }
    }

    @Test
    public void registeredObjectIsAnMBeanWhoseAttributesAreItsLiveValues() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Other tests in this JVM may have registered monitors of their own: only this one counts.
        int platformBefore = MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.PLATFORM).length;
        int applicationBefore = MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.APPLICATION).length;
        ClientStats stats = new ClientStats("client, one");
        MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, stats);
        ObjectName[] names = MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.PLATFORM);
        assertEquals(platformBefore + 1, names.length);
        ObjectName name = null;
        for (ObjectName each : names) {
            // Finds this object's name by its name key among whatever else is registered.
            if ("ClientStats".equals(each.getKeyProperty("name"))) {
                name = each;
            }
        }
        assertEquals(MonitorRegistry.DOMAIN, name.getDomain());
        assertEquals("client, one", ObjectName.unquote(name.getKeyProperty("instance")));
        // Registering in PLATFORM leaves the APPLICATION namespace unchanged.
        assertEquals(applicationBefore, MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.APPLICATION).length);

        // Attributes are read live: the 7 added after registration shows up as the counter's
        // current value.
        stats.requests.addAndGet(7);
        CompositeData requests = (CompositeData) mbs.getAttribute(name, "numRequests");
        assertEquals(7L, requests.get("CurrentValue"));
        assertEquals("COUNTER", requests.get("Type"));
        CompositeData latency = (CompositeData) mbs.getAttribute(name, "avgLatency");
        assertEquals(2.5, (Double) latency.get("CurrentValue"), 0.0);
        assertEquals("GAUGE", latency.get("Type"));

        MonitorRegistry.getInstance().unRegisterObject(stats);
        assertFalse(mbs.isRegistered(name));
        assertEquals(platformBefore, MonitorRegistry.getInstance().getRegisteredObjectNames(MonitorRegistry.Namespace.PLATFORM).length);
    }
}
