package com.netflix.loadbalancer;

import java.util.List;
import java.util.Random;

/**
 * Chooses a server at random, weighted so that a server with a shorter average response time
 * is chosen more often. Until any response time is known it chooses round robin.
 */
public class WeightedResponseTimeRule extends RoundRobinRule {

    private final Random random = new Random();

    @Override
    public Server choose(BaseLoadBalancer lb, Object key) {
        if (lb == null) {
            return null;
        }
        List<Server> upList = lb.getServerList(true);
        if (upList.isEmpty()) {
            return null;
        }
        LoadBalancerStats stats = lb.getLoadBalancerStats();
        double[] avg = new double[upList.size()];
        double total = 0;
        for (int i = 0; i < avg.length; i++) {
            avg[i] = stats.getSingleServerStat(upList.get(i)).getResponseTimeAvg();
            total += avg[i];
        }
        if (total <= 0) {
            return choose(upList);
        }
        // weight of a server: the total minus its own average
        double weightSum = total * (avg.length - 1);
        if (weightSum <= 0) {
            return upList.get(0);
        }
        double r = random.nextDouble() * weightSum;
        for (int i = 0; i < avg.length; i++) {
            r -= total - avg[i];
            if (r < 0) {
                return upList.get(i);
            }
        }
        return upList.get(avg.length - 1);
    }
}
