/*
 * Holds per-server statistics and per-zone choice counts in concurrent maps, creating entries on
 * first use. Both lookups read without a lock and lock only to create, rechecking inside the lock,
 * so concurrent first calls for the same key share one entry.
 */
package com.netflix.loadbalancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The statistics of a load balancer: one ServerStats per server, and how often each zone was
 * chosen.
 */
public class LoadBalancerStats {

    private final String name;
    private final Map<Server, ServerStats> serverStatsMap = new ConcurrentHashMap<Server, ServerStats>();
    private final Map<String, AtomicLong> zoneCounters = new ConcurrentHashMap<String, AtomicLong>();

    public LoadBalancerStats(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Callers always get a non-null ServerStats; the second get under the lock stops two threads
     * from each storing a new one.
     */
    public ServerStats getSingleServerStat(Server server) {
        ServerStats stats = serverStatsMap.get(server);
        if (stats == null) {
            synchronized (serverStatsMap) {
                stats = serverStatsMap.get(server);
                if (stats == null) {
                    stats = new ServerStats(server);
                    serverStatsMap.put(server, stats);
                }
            }
        }
        return stats;
    }

    public void incrementZoneCounter(Server server) {
        // Servers without a zone are counted together under Server.UNKNOWN_ZONE.
        String zone = server.getZone() == null ? Server.UNKNOWN_ZONE : server.getZone();
        AtomicLong counter = zoneCounters.get(zone);
        if (counter == null) {
            synchronized (zoneCounters) {
                counter = zoneCounters.get(zone);
                if (counter == null) {
                    counter = new AtomicLong();
                    zoneCounters.put(zone, counter);
                }
            }
        }
        // The increment is atomic, so it needs no lock once the counter exists.
        counter.incrementAndGet();
    }

    @Override
    public String toString() {
        return "Zone stats: " + zoneCounters + ", Server stats: " + serverStatsMap.values();
    }
}
