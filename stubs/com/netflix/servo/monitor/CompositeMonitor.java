/*
 * Stand-in for the outside servo CompositeMonitor: a monitor made of several monitors.
 */
package com.netflix.servo.monitor;

import java.util.List;

public interface CompositeMonitor<T> extends Monitor<T> {
    List<Monitor<?>> getMonitors();
}
