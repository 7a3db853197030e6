/*
 * Stand-in for the outside servo StatsTimer: a timer in milliseconds.
 */
package com.netflix.servo.monitor;

import java.util.concurrent.TimeUnit;

public class StatsTimer extends Timer {

    public StatsTimer(MonitorConfig config) {
        super(config, TimeUnit.MILLISECONDS);
    }
}
