/*
 * Stand-in for the outside servo Monitor: a named, tagged value.
 */
package com.netflix.servo.monitor;

public interface Monitor<T> {
    MonitorConfig getConfig();

    T getValue();
}
