/*
 * Stand-in for the outside servo DefaultMonitorRegistry: the process-wide set of registered
 * monitors.
 */
package com.netflix.servo;

import com.netflix.servo.monitor.Monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultMonitorRegistry {

    private static final DefaultMonitorRegistry INSTANCE = new DefaultMonitorRegistry();

    private final List<Monitor<?>> monitors = new CopyOnWriteArrayList<Monitor<?>>();

    private DefaultMonitorRegistry() {
    }

    public static DefaultMonitorRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the monitor only in an in-memory list, whereas servo's default registry also publishes
     * each registered monitor through JMX.
     */
    public void register(Monitor<?> monitor) {
        monitors.add(monitor);
    }

    public void unregister(Monitor<?> monitor) {
        monitors.remove(monitor);
    }

    public Collection<Monitor<?>> getRegisteredMonitors() {
        return Collections.unmodifiableList(new ArrayList<Monitor<?>>(monitors));
    }
}
