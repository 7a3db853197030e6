package com.netflix.niws.client;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton class that is intended to be used as funnel for all events related
 * to completion or errors encountered by finished request. Stats objects are
 * created on demand, one per request name.
 * 
 * Once created the stats objects record the required stats and return current
 * stats per request (op).
 *
 */
public final class NIWSStatsManager {
    private static final ILog LOGGER = LogManager.getLogger(NIWSStatsManager.class);

    private static final NIWSStatsManager INSTANCE = new NIWSStatsManager();

    /**
     * One NIWSStats per request name, created lazily by getStats and never removed except by
     * shutdownComponent.
     */
    private ConcurrentHashMap<String, NIWSStats> allStats = new ConcurrentHashMap<String, NIWSStats>();

    private ConcurrentHashMap<String, NIWSErrorStats> errorStats = new ConcurrentHashMap<String, NIWSErrorStats>();

    /** Return the only copy of this class, as per singleton model */
    public static NIWSStatsManager getInstance() {
        return INSTANCE;
    }
    
    public final static String REQUESTSTATS = "NIWSREQUESTSTATS";//DO NOT CHANGE

    private NIWSStatsManager() {
    }

    public synchronized void init() {
    }

    /**
     * Only request stats are shut down and cleared; entries in errorStats stay registered.
     */
    public synchronized void shutdownComponent() {
        for (NIWSStats stats : allStats.values()) {
            stats.shutdown();
        }
        allStats.clear();
    }

    /**
     * Collect stats after ops is completed
     */
    public void record(NIWSRequestStat info) {
        // A null name makes the map lookup throw; record catches that and logs it instead of
        // propagating it.
        record(info.getName(), info);
    }

    /**
     * Collect stats after request is completed
     * 
     * @param name is the name of the request
     * @param info is the stats object of the request
     */
    private void record(String name, NIWSRequestStat info) {
        try {
            NIWSStats stats = getStats(name);
            if (stats != null) {
                stats.completed(info);
            }
        } catch (Exception e) {
            String msg = "Error while record stats: " + e.toString();
            // Logs the exception only when the counter for this exact message reads 1, so a
            // repeating failure is written once and later repeats are only counted.
            if (Counter.increment(msg) == 1) {
                LOGGER.error(e);
            }
        }
    }

    /**
     * If the stats object for the specified name exists, return it. Else,
     * create one new one and store it in {@link ConcurrentHashMap}. Initialize
     * the new stats object and return it.
     * 
     * @param name
     *            of the request type
     * @return the stats for the name, creating one if necessary
     */
    public NIWSStats getStats(String name) {
        NIWSStats stats = allStats.get(name);
        if (stats == null) {
            NIWSStats newStats = new NIWSStats(name);
            // If another thread inserted first, its instance is returned and ours is dropped
            // without being initialized, so only one instance per name registers and starts a
            // publisher.
            stats = allStats.putIfAbsent(name, newStats);
            if (stats == null) {
                stats = newStats;
                // Another thread can take this instance from the map before initialize() completes
                // and record into the placeholder distribution.
                stats.initialize();
            }
        }
        return stats;
    }
    
    public void recordError(NIWSRequestStat info) {
        recordError(info.getName(), info);
    }

    private void recordError(String name, NIWSRequestStat info) {
        try {
        	NIWSErrorStats stats = getErrorStats(name);
            if (stats != null) {
                stats.completed(info);
            }
        } catch (Exception e) {
            String msg = "Error while record stats: " + e.toString();
            if (Counter.increment(msg) == 1) {
                LOGGER.error(e);
            }
        }
    }
    
    public NIWSErrorStats getErrorStats(String name) {
    	NIWSErrorStats info = errorStats.get(name);
        if (info == null) {
        	NIWSErrorStats newinfo = new NIWSErrorStats(name);
            // Same putIfAbsent pattern as getStats: only the instance that wins the insert is
            // initialized and registered.
            info = errorStats.putIfAbsent(name, newinfo);
            if (info == null) {
                info = newinfo;
                info.initialize();
            }
        }
        return info;
    }
}
