package com.netflix.cassandra;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.netflix.monitoring.MonitorRegistry;

/**
 * Test helper: remembers what the monitor registry holds and later unregisters whatever was added
 * since (keyspace operation monitors, REST client stats), so that tests run later in the same JVM
 * see the registry as it was.
 */
public class MonitorRegistrySnapshot {
    private final Set<Object> before = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    public MonitorRegistrySnapshot() throws Exception {
        before.addAll(registered().keySet());
    }

    private static Map<?, ?> registered() throws Exception {
        Field field = MonitorRegistry.class.getDeclaredField("registered");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(MonitorRegistry.getInstance());
    }

    public void restore() throws Exception {
        for (Object monitor : new ArrayList<Object>(registered().keySet())) {
            if (!before.contains(monitor)) {
                MonitorRegistry.getInstance().unRegisterObject(monitor);
            }
        }
    }
}
