package com.netflix.loadbalancer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.netflix.niws.client.NIWSDiscoveryLoadBalancer;

/**
 * A discovery load balancer that keeps its servers by zone. With servers in more than one
 * zone it leaves out the zones without an up server or whose up servers all have their circuit
 * tripped, picks the zone with the fewest active requests per up server, and chooses round robin
 * within it.
 */
public class ZoneAwareLoadBalancer<T extends Server> extends NIWSDiscoveryLoadBalancer {

    protected volatile Map<String, List<Server>> zoneServersMap = new HashMap<String, List<Server>>();
    private final Map<String, RoundRobinRule> zoneRules = new ConcurrentHashMap<String, RoundRobinRule>();

    @Override
    public void setServersList(List<Server> servers) {
        super.setServersList(servers);
        Map<String, List<Server>> byZone = new HashMap<String, List<Server>>();
        for (Server s : getServerList(false)) {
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
        Map<String, List<Server>> zones = zoneServersMap;
        if (zones == null || zones.size() <= 1) {
            return super.chooseServer(key);
        }
        List<Server> up = getServerList(true);
        String bestZone = null;
        List<Server> bestServers = null;
        double bestLoad = Double.MAX_VALUE;
        for (Map.Entry<String, List<Server>> entry : zones.entrySet()) {
            List<Server> available = new ArrayList<Server>();
            int activeRequests = 0;
            for (Server s : entry.getValue()) {
                ServerStats stats = lbStats.getSingleServerStat(s);
                if (up.contains(s) && !stats.isCircuitBreakerTripped()) {
                    available.add(s);
                    activeRequests += stats.getActiveRequestsCount();
                }
            }
            if (available.isEmpty()) {
                continue;
            }
            double load = (double) activeRequests / available.size();
            if (load < bestLoad) {
                bestLoad = load;
                bestZone = entry.getKey();
                bestServers = available;
            }
        }
        if (bestZone == null) {
            return super.chooseServer(key);
        }
        RoundRobinRule zoneRule = zoneRules.get(bestZone);
        if (zoneRule == null) {
            zoneRule = new RoundRobinRule(this);
            zoneRules.put(bestZone, zoneRule);
        }
        return zoneRule.choose(bestServers);
    }
}
