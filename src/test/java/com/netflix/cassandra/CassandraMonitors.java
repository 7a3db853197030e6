package com.netflix.cassandra;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import com.netflix.monitoring.MonitorRegistry;

/**
 * Test helper: drops the keyspace monitors that Cassandra operations register, so that tests run
 * later in the same JVM see the monitor registry as they left it.
 */
public class CassandraMonitors {
    public static void unregisterAll() throws Exception {
        Field field = MonitorRegistry.class.getDeclaredField("registered");
        field.setAccessible(true);
        MonitorRegistry registry = MonitorRegistry.getInstance();
        for (Object monitor : new ArrayList<Object>(((Map<?, ?>) field.get(registry)).keySet())) {
            if (monitor.getClass().getPackage().getName().equals("com.netflix.cassandra")) {
                registry.unRegisterObject(monitor);
            }
        }
    }
}
