/*
 * Timer task that formats a pool's statistics into one comma-separated log line per run.
 */
package com.netflix.pool;

import java.util.List;
import java.util.TimerTask;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * Timer task that logs the statistics of a pool, one "name=value" pair per entry, every
 * ResourcePool.statsLogging.interval seconds.
 */
public class StatsLogWriter extends TimerTask {
    private static final ILog LOGGER = LogManager.getLogger(StatsLogWriter.class);

    private final StatsLogData data;

    public StatsLogWriter(StatsLogData data, TypedProperties properties) {
        this.data = data;
    }

    @Override
    public void run() {
        List stats = data.getStatsLogData();
        StringBuilder sb = new StringBuilder();
        for (Object o : stats) {
            // Each entry must be an Object[] with the name at index 0 and the value at index 1;
            // anything else fails the cast.
            Object[] entry = (Object[]) o;
            // For example, entries {inUse, 3} and {idle, 2} give inUse=3, idle=2; an empty list
            // logs an empty line.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(entry[0]).append('=').append(entry[1]);
        }
        LOGGER.info(sb.toString());
    }
}
