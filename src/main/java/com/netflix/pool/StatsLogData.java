package com.netflix.pool;

import java.util.List;

/**
 * A source of statistics for {@link StatsLogWriter}: a list of {name, value} pairs (Object[2]).
 */
public interface StatsLogData {

    List getStatsLogData();
}
