/*
 * Keeps a single process-wide map from cleaned request names to RequestStats, and routes each
 * completed request into several of those stats. record(info) records under the request's own name
 * and under an all-requests aggregate. When the current request context reports an IP address
 * family, it also records under one aggregate for that family. A stats object is created and
 * initialized on first use through putIfAbsent, so concurrent callers share one instance per name.
 * shutdown stops every stored stats object and empties the map.
 */
package com.netflix.server.base;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;
import com.netflix.server.context.RequestInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for RequestStats. This class keeps track of RequestStats
 */
public final class RequestStatsManager {
    private static final String ALL_REQUESTS_NAME = "-all-requests-";
    private static final String ALL_REQUESTS_IPv4_NAME =
            "-all-requests-ipv4-";
    private static final String ALL_REQUESTS_IPV6_NAME =
            "-all-requests-ipv6-";
    private static final String ALL_REQUESTS_IP_FAMILY_UNKNOWN_NAME =
            "-all-requests-unknown-ip-family-";
    private static final String
    ALL_REQUESTS_ERROR_DETECTING_IP_FAMILY_NAME =
            "-all-requests-error-detecting-ip-family-";

    /**
     * This pattern matches any character that is not a word character or a hyphen. For example,
     * cleanName turns "GET foo/bar" into "GET_foo_bar", while the aggregate names above pass
     * through unchanged.
     */
    private static final String EPIC_BAD_CHARS = "[^\\w-]";
    private static final String EPIC_REPL_STRING = "_";

    private static final RequestStatsManager INSTANCE =
            new RequestStatsManager();

    private ConcurrentHashMap<String, RequestStats> allStats =
            new ConcurrentHashMap<String, RequestStats>();

    private static final ILog LOG = LogManager.getLogger(
            RequestStatsManager.class);

    private RequestStatsManager() {
    }

    public static RequestStatsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize() {
        // No-op: stats are created lazily on the first call to record
    }

    /**
     * Each stats object is shut down before the map is cleared. A record call made afterwards
     * creates and initializes fresh stats objects.
     */
    public synchronized void shutdown() {
        for (RequestStats stats : allStats.values()) {
            stats.shutdown();
        }
        allStats.clear();
    }

    /**
     * One request feeds two or three stats objects. For example, a request named "GET /x" from an
     * IPv4 device updates "GET__x", "-all-requests-" and "-all-requests-ipv4-".
     */
    public void record(RequestInfo info) {
        // Record the name that is set in RequestInfo
        record(info.getName(), info);

        // also record the name "-all-requests-"
        record(ALL_REQUESTS_NAME, info);

        // also note IP address family, if known
        RequestContext rc = CurrentRequestContext.get();
        // With no current request context, only the request's own name and the all-requests
        // aggregate are recorded.
        if (rc == null) {
            return;
        }
        RequestContext.IpAddrFamily ipAddrFamily = rc.getDeviceIpAddrFamily();
        if (ipAddrFamily != null) {
            switch (ipAddrFamily) {
                case IPv4: {
                    record(ALL_REQUESTS_IPv4_NAME, info);
                    break;
                }
                case IPv6: {
                    record(ALL_REQUESTS_IPV6_NAME, info);
                    break;
                }
                case ERROR_DETECTING_IP_ADDR_FAMILY: {
                    record(ALL_REQUESTS_ERROR_DETECTING_IP_FAMILY_NAME, info);
                    break;
                }
                case UNKNOWN: {
                    record(ALL_REQUESTS_IP_FAMILY_UNKNOWN_NAME, info);
                    break;
                }
                default: {
                    // other cases are skipped
                    break;
                }
            }
        }
    }

    /**
     * Any exception is caught here, so a failure in statistics never reaches the caller. The error
     * is logged only when Counter.increment returns 1 for this exact message text, which keeps
     * repeated identical failures from flooding the log.
     */
    public void record(String name, RequestInfo info) {
        try {
            RequestStats stats = getStats(cleanName(name));

            if (stats != null) {
                stats.completed(info);
            }
        } catch (Exception ex) {
            // Limit log output
            String msg = "Error while record stats: " + ex.toString();

            if (Counter.increment(msg) == 1) {
                LOG.error(ex);
            }
        }
    }

    /**
     * Returns null for a null name, which record then skips.
     */
    private RequestStats getStats(String name) {
        if (name == null) {
            return null;
        }

        // First try, hopefully succeeds.
        RequestStats stats = allStats.get(name);

        if (stats == null) {
            // Expensive, unlikely to happen in steady state
            RequestStats newStats = new RequestStats(name);
            // If another thread stored a stats object for this name first, putIfAbsent returns
            // that one and the local newStats is discarded without being initialized. Only the
            // instance that wins the race starts publishers and registers with the monitor.
            stats = allStats.putIfAbsent(name, newStats);

            if (stats == null) {
                stats = newStats;

                // Other threads can already find this instance in the map before initialize
                // finishes. The one-slot placeholders let their completed calls proceed in the
                // meantime.
                stats.initialize();
            }
        }
        return stats;
    }

    private String cleanName(String name) {
        // Replace anything that isn't a word character or '-' with '_'
        if (name == null) {
            return null;
        } else {
            return name.replaceAll(EPIC_BAD_CHARS, EPIC_REPL_STRING);
        }
    }

    /**
     * Stores the given stats under its own name, without passing the name through cleanName and
     * without calling initialize. It returns the existing stats for that name, or null when the
     * given one was stored. Because record looks up only cleaned names, record reaches this stats
     * only if its name contains nothing but word characters and hyphens.
     */
    public RequestStats addRequestStatsIfAbsent(RequestStats stats) {
        return stats == null ? null : allStats.putIfAbsent(
                stats.getRequestName(), stats);
    }
}
