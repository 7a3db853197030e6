/*
 * Groups the server list by lower-cased zone each time it is set, and on each choice spreads
 * requests over zones in proportion to their usable servers. With at most one zone, or no usable
 * server, it falls back to the parent's choice. The zone map is replaced whole, and each choice
 * reads it once, so a choice works from one grouping. Each zone keeps its own RoundRobinRule in
 * zoneRules across calls, so the rotation within a zone carries over from one choice to the next.
 */
package com.netflix.loadbalancer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.netflix.niws.client.NIWSDiscoveryLoadBalancer;

/**
 * A discovery load balancer that keeps its servers by zone. With servers in more than one
 * zone it leaves out the servers that are down or whose circuit is tripped, picks a zone at
 * random weighted by its remaining servers, and chooses round robin within it.
 */
public class ZoneAwareLoadBalancer<T extends Server> extends NIWSDiscoveryLoadBalancer {

    protected volatile Map<String, List<Server>> zoneServersMap = new HashMap<String, List<Server>>();
    private final Random random = new Random();
    private final Map<String, RoundRobinRule> zoneRules = new ConcurrentHashMap<String, RoundRobinRule>();

    @Override
    public void setServersList(List<Server> servers) {
        super.setServersList(servers);
        Map<String, List<Server>> byZone = new HashMap<String, List<Server>>();
        for (Server s : getServerList(false)) {
            // A null zone goes under UNKNOWN_ZONE as it stands; other zones are lower-cased, so
            // "US-East" and "us-east" share one list.
            String zone = s.getZone() == null ? Server.UNKNOWN_ZONE : s.getZone().toLowerCase();
            List<Server> list = byZone.get(zone);
            if (list == null) {
                list = new ArrayList<Server>();
                byZone.put(zone, list);
            }
            list.add(s);
        }
        setServerListForZones(byZone);
    }

    protected void setServerListForZones(Map<String, List<Server>> zoneServersMap) {
        this.zoneServersMap = zoneServersMap;
    }

    @Override
    public Server chooseServer(Object key) {
        // The volatile map is read once, so a concurrent setServersList cannot swap it partway
        // through the loops below.
        Map<String, List<Server>> zones = zoneServersMap;
        if (zones == null || zones.size() <= 1) {
            return super.chooseServer(key);
        }
        List<Server> up = getServerList(true);
        Map<String, List<Server>> available = new HashMap<String, List<Server>>();
        int total = 0;
        for (Map.Entry<String, List<Server>> entry : zones.entrySet()) {
            List<Server> servers = new ArrayList<Server>();
            for (Server s : entry.getValue()) {
                // A server counts only if the up list holds it, matched by id through
                // Server.equals, and its stats show no tripped circuit.
                if (up.contains(s) && !lbStats.getSingleServerStat(s).isCircuitBreakerTripped()) {
                    servers.add(s);
                }
            }
            if (!servers.isEmpty()) {
                available.put(entry.getKey(), servers);
                total += servers.size();
            }
        }
        if (available.isEmpty()) {
            return super.chooseServer(key);
        }
        // For example, with zone a holding 2 servers and zone b 3, the total is 5; a pick of 0–1
        // drops below zero in a, and 2–4 in b.
        int pick = random.nextInt(total);
        for (Map.Entry<String, List<Server>> entry : available.entrySet()) {
            pick -= entry.getValue().size();
            if (pick < 0) {
                RoundRobinRule zoneRule = zoneRules.get(entry.getKey());
                // A zone's rule is created on the first pick of that zone and kept for later
                // picks.
                if (zoneRule == null) {
                    zoneRule = new RoundRobinRule(this);
                    zoneRules.put(entry.getKey(), zoneRule);
                }
                return zoneRule.choose(entry.getValue());
            }
        }
        // Because pick is below total and the sizes add up to total, the loop returns first; this
        // line falls back to the parent's choice.
        return super.chooseServer(key);
    }
}
