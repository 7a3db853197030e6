/*
 * Runs a supplied idle-connection close action on a daemon Timer at a fixed period. The enable
 * flag and the interval are read only when initTask runs, so the setters take effect at the next
 * initTask. initTask and shutdown are synchronized, and initTask first cancels any existing timer,
 * so repeated calls leave at most one timer running.
 */
package com.netflix.http;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Closes the idle connections of a connection pool at a fixed interval, while enabled.
 */
public class ConnectionPoolCleaner {

    private final String name;
    private final Runnable closeIdleConnections;
    private volatile boolean enableConnectionPoolCleanerTask = NFHttpClientConstants.DEFAULT_CONNECTIONIDLE_TIMETASK_ENABLED;
    private volatile int connectionCleanerRepeatInterval = NFHttpClientConstants.DEFAULT_CONNECTION_IDLE_TIMERTASK_REPEAT_IN_MSECS;
    private Timer timer;

    public ConnectionPoolCleaner(String name, Runnable closeIdleConnections) {
        this.name = name;
        this.closeIdleConnections = closeIdleConnections;
    }

    public void setEnableConnectionPoolCleanerTask(boolean enable) {
        this.enableConnectionPoolCleanerTask = enable;
    }

    public void setConnectionCleanerRepeatInterval(int millis) {
        this.connectionCleanerRepeatInterval = millis;
    }

    public int getConnectionCleanerRepeatInterval() {
        return connectionCleanerRepeatInterval;
    }

    public synchronized void initTask() {
        shutdown();
        if (enableConnectionPoolCleanerTask) {
            // A cancelled Timer cannot be reused, so each start builds a new one. The interval
            // must be positive, or schedule throws IllegalArgumentException.
            timer = new Timer(name + "-ConnectionPoolCleanerThread", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // An exception escaping a TimerTask would end the Timer thread and stop
                        // all later runs, so each failure is swallowed here.
                        closeIdleConnections.run();
                    } catch (Throwable t) {
                        // the next run tries again
                    }
                }
            }, connectionCleanerRepeatInterval, connectionCleanerRepeatInterval);
        }
    }

    public synchronized void shutdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
