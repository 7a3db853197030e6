/*
 * initWithNiwsConfig reads the secure flag, the VIP addresses and the regions, and sets up the
 * ping. It then fetches the server list once and schedules a refresh on a single daemon thread.
 * Each run of updateListOfServers builds a new list from discovery, stores it in discoveryServers
 * and hands it to the base balancer's setServersList. shutdownExecutorPool stops both the refresh
 * and the ping task.
 */
package com.netflix.niws.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerPoolHelper;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;
import com.netflix.niws.loadbalancer.NIWSDiscoveryPing;

/**
 * A load balancer whose servers are the instances discovery lists as up for the client's VIP
 * addresses (comma separated). The list is fetched at initialization and then refreshed every
 * 30 seconds until {@link #shutdownExecutorPool()}.
 */
public class NIWSDiscoveryLoadBalancer extends BaseLoadBalancer {

    private static final ILog logger = LogManager.getLogger(NIWSDiscoveryLoadBalancer.class);

    /**
     * This is both the first delay and the gap between refreshes; with a fixed delay, a slow fetch
     * pushes the next one back instead of overlapping it. The field is not final, so a change
     * affects only balancers initialized afterwards.
     */
    static long LISTOFSERVERS_CACHE_REPEAT_INTERVAL = 30 * 1000; // msecs

    protected String vipAddresses;
    protected boolean isSecure = false;
    protected String serviceRegions;
    private volatile List<Server> discoveryServers = Collections.emptyList();
    private ScheduledExecutorService serverListRefreshExecutor;

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        super.initWithNiwsConfig(clientConfig);
        // Going through String.valueOf accepts a Boolean or a String; anything other than "true",
        // in any case, gives false.
        isSecure = Boolean.parseBoolean(String.valueOf(clientConfig.getProperty(NiwsClientConfigKey.IsSecure, "false")));
        if (clientConfig instanceof NiwsClientConfig) {
            // A NiwsClientConfig resolves the deployment-context macro into addresses; any other
            // config's value is used as is.
            vipAddresses = ((NiwsClientConfig) clientConfig).resolveDeploymentContextbasedVipAddresses();
        } else {
            vipAddresses = (String) clientConfig.getProperty(NiwsClientConfigKey.DeploymentContextBasedVipAddresses);
        }
        serviceRegions = (String) clientConfig.getProperty(NiwsClientConfigKey.TargetRegion, null);
        // A ping that is already set is kept and only a missing one gets the discovery ping; a
        // discovery ping is given this balancer either way.
        if (ping == null) {
            setPing(new NIWSDiscoveryPing());
        }
        if (ping instanceof NIWSDiscoveryPing) {
            ((NIWSDiscoveryPing) ping).setLb(this);
        }
        // The first fetch runs on the caller's thread, so the list is filled before initialization
        // returns; the scheduled refresh starts one interval later.
        updateListOfServers();
        serverListRefreshExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NIWSDiscoveryLoadBalancer-ServerListRefresh-" + name);
                // As a daemon, the refresh thread does not keep the JVM running.
                t.setDaemon(true);
                return t;
            }
        });
        serverListRefreshExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    updateListOfServers();
                } catch (Throwable e) {
                    logger.error("Exception while updating List of Servers obtained from Discovery client", e);
                }
            }
        }, LISTOFSERVERS_CACHE_REPEAT_INTERVAL, LISTOFSERVERS_CACHE_REPEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void updateListOfServers() {
        List<Server> servers = new ArrayList<Server>();
        // A null address string gives an empty list, which clears the servers. For " a , ,b",
        // discovery is asked for "a" and "b", and the blank entry is skipped. The results are
        // appended as they are, so a server found under two addresses appears twice.
        if (vipAddresses != null) {
            for (String vip : vipAddresses.split(",")) {
                if (vip.trim().length() > 0) {
                    servers.addAll(ServerPoolHelper.getServerPoolFromDiscoveryClientUsingVipAddress(vip.trim(), null, isSecure, serviceRegions));
                }
            }
        }
        // The volatile field is replaced as a whole, so readers see either the old list or the new
        // one, never one still being filled.
        discoveryServers = servers;
        setServersList(servers);
    }

    public List<Server> getDiscoveryServers() {
        return discoveryServers;
    }

    public String getVipAddresses() {
        return vipAddresses;
    }

    public void shutdownExecutorPool() {
        if (serverListRefreshExecutor != null) {
            // shutdown lets a refresh already running finish, but no further runs start.
            serverListRefreshExecutor.shutdown();
        }
        cancelPingTask();
    }
}
