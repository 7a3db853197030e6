/*
 * Keeps a load balancer's server list in step with the discovery client, either for one app with
 * an optional version and vipAddress or for a single hostAndPort. Each constructor calls init or
 * initUsingHostAndPort. These install a PingDiscovery through super.setPing, choose a rule and
 * fetch the first list through obtainFilteredListOfServers. After
 * enableAndInitLearnNewServersFeature, a one-thread pool repeats that fetch on a fixed schedule.
 * Every fetch goes through updateAllServerList, where serverListUpdateInProgress drops an update
 * that overlaps another, and each accepted list is followed by a quick ping.
 */
package com.netflix.loadbalancer;

import com.netflix.logging.LogManager;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.util.concurrent.NFScheduledExecutorPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DiscoveryPing based Load Balancer with basic functionality of LoadBalancer for
 * a specific App from the Discovery Client.
 */
public class DiscoveryPingLoadBalancer extends NFLoadBalancer {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(DiscoveryPingLoadBalancer.class);
    String appName;
    String version;
    String vipAddress;
    String hostAndPort;

    /**
     * Set only by initUsingHostAndPort; obtainFilteredListOfServers consults it only when
     * vipAddress is null.
     */
    boolean usingHostAndPort = false;

    boolean isSecure = false;
    String identifier;
    /**
     * Guards updateAllServerList, so an update that arrives while another is running is dropped
     * rather than queued.
     */
    protected AtomicBoolean serverListUpdateInProgress = new AtomicBoolean(false);
    
    /**
     * Initial delay and period, in milliseconds, of the refresh scheduled by
     * keepServerListUpdated: the first run comes after 1 second, then one every 30 seconds.
     */
    private static long LISTOFSERVERS_CACHE_UPDATE_DELAY = 1000; // msecs;
    private static long LISTOFSERVERS_CACHE_REPEAT_INTERVAL = 30 * 1000; // msecs;

    private NFScheduledExecutorPool _serverListRefreshExecutor = null;
    /**
     * Target region read from the client config; it is set only by initWithNiwsConfig and used
     * only by the vipAddress lookup.
     */
    private String serviceRegions;

    @SuppressWarnings("unused")
    private DiscoveryPingLoadBalancer() {
    }

    /**
     * Load Balancer based on DiscoveryClient entry based on HostAndPort
     */
    DiscoveryPingLoadBalancer(String hostAndPort, boolean usesHostAndPort, boolean isSecure, IRule rule) {
        super();
        this.isSecure = isSecure;
        // Only hostAndPort mode is accepted here; passing false throws instead of falling back to
        // an app lookup.
        if (usesHostAndPort) {
            initUsingHostAndPort(hostAndPort, rule);
        } else {
            throw new IllegalArgumentException("Use this CTOR for HostAndPort based init only");
        }
    }

    DiscoveryPingLoadBalancer(String hostAndPort, boolean usesHostAndPort, boolean isSecure) {
        this(hostAndPort, usesHostAndPort, isSecure, null);
    }

    DiscoveryPingLoadBalancer(String appId, String version, boolean isSecure, IRule rule) {
        super();
        this.rule = rule;
        this.isSecure = isSecure;
        init(appId, version, null);
        // init has just replaced the rule with a RoundRobinRule, so the supplied rule is assigned
        // again and bound to this balancer here; a null rule keeps the round-robin one.
        if (rule != null) {
            this.rule = rule;
            this.rule.setLoadBalancer(this);
        }
    }

    DiscoveryPingLoadBalancer(String appId, String version) {
        super();
        init(appId, version, null);
    }

    DiscoveryPingLoadBalancer(String appId) {
        super();
        init(appId, null, null);
    }

    DiscoveryPingLoadBalancer(String appId, String version, boolean isSecure) {
        super();
        this.isSecure = isSecure;
        init(appId, version, null);
    }

    DiscoveryPingLoadBalancer(String appId, String version, String vipAddress, boolean isSecure) {
        super();
        this.isSecure = isSecure;
        init(appId, version, vipAddress);
    }

    DiscoveryPingLoadBalancer(String appId, boolean isSecure) {
        super();
        this.isSecure = isSecure;
        init(appId, null, null);
    }

    @Override
    public void initWithNiwsConfig(NiwsClientConfig clientConfig) {
        super.initWithNiwsConfig(clientConfig);
        serviceRegions = (String)clientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.TargetRegion, null);
    }

    /**
     * Records the lookup keys, names the balancer by its identifier, installs the ping, fetches
     * the first server list and binds a RoundRobinRule. Any failure, including a null appName
     * reaching toUpperCase, is rethrown wrapped in a RuntimeException.
     */
    private void init(String appName, String version, String vipAddress) {
        try {
            this.appName = appName;
            this.version = version;
            this.vipAddress = vipAddress;
            // Must follow the three assignments above because the identifier is built from them;
            // appName FOO, version 1, no vip and not secure gives FOO[v:1][vip:null][s:nonSecure].
            this.identifier = getIdentifier();
            setName(identifier);
            PingDiscovery dPing = new PingDiscovery();
            dPing.setAppName(appName.toUpperCase());
            dPing.setVersion(version);
            dPing.setSecure(isSecure);

            // The setPing override in this class always throws, so the ping is installed through
            // the superclass method.
            super.setPing(dPing);

            obtainFilteredListOfServers();
            rule = new RoundRobinRule();
            rule.setLoadBalancer(this);
        } catch (Exception e) {
            throw new RuntimeException("Exception while initializing DiscoveryPingLoadBalancer:", e);
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * HostAndPort mode: the balancer is named by the hostAndPort string, and the ping carries the
     * fixed app name HOSTANDPORT and the version field, which is still null because this path
     * never assigns it.
     */
    private void initUsingHostAndPort(String hostAndPort, IRule rule) {
        this.hostAndPort = hostAndPort;
        usingHostAndPort = true;
        setName(hostAndPort);
        ping = new PingDiscovery();
        PingDiscovery dPing = (PingDiscovery) ping;
        dPing.setAppName("HOSTANDPORT");
        dPing.setVersion(version);
        dPing.setSecure(isSecure);

        super.setPing(dPing);

        // Unlike init, this path keeps a supplied rule and falls back to RoundRobinRule only when
        // the rule is null.
        this.rule = (rule != null) ? rule : new RoundRobinRule();
        this.rule.setLoadBalancer(this);

        obtainFilteredListOfServers();
        // Calls the superclass method because forceQuickPing is overridden below as a no-op; this
        // is a second quick ping after the one made inside updateAllServerList.
        super.forceQuickPing();
    }

    @Override
    public void setPing(IPing ping) {
        throw new IllegalArgumentException("Cannot set a different Ping Server for DiscoveryPingLoadBalancer");
    }

    public String getAppName() {
        return appName;
    }

    void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public String getVipAddress() {
        return vipAddress;
    }

    public void setVipAddress(String vipAddress) {
        this.vipAddress = vipAddress;
    }

    /**
     * Rebuilds the identifier from the current fields on every call and stores it, so later
     * setVersion or setVipAddress calls change the result but not the name set at construction.
     */
    public String getIdentifier() {
        String secureInfo = this.isSecure ? "Secure" : "nonSecure";
        this.identifier = appName + "[v:" + version + "][vip:" + vipAddress + "][s:" + secureInfo + "]";
        return this.identifier;
    }

    /**
     * No-op; a quick ping is done after each server list update instead.
     * @see com.netflix.loadbalancer.BaseLoadBalancer#forceQuickPing()
     */
    @Override
    public void forceQuickPing() {
    }

    /**
     * Starts background refreshing: a one-thread pool named after the identifier runs
     * obtainFilteredListOfServers on the fixed schedule, and a JVM shutdown hook shuts that pool
     * down.
     */
    public void enableAndInitLearnNewServersFeature() {
        String threadName = "DiscoveryPingServerListRefreshExecutorThread-ForApp-" + getIdentifier();
        _serverListRefreshExecutor = new NFScheduledExecutorPool(threadName, 1);
        keepServerListUpdated();

        java.lang.Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                LOGGER.info("Shutting down the Executor Pool for "
                        + DiscoveryPingLoadBalancer.this.getIdentifier());
                shutdownExecutorPool();
            }
        }));

    }

    private void keepServerListUpdated() {
        _serverListRefreshExecutor.scheduleAtFixedRate(
                new ServerListRefreshExecutorThread(),
                LISTOFSERVERS_CACHE_UPDATE_DELAY,
                LISTOFSERVERS_CACHE_REPEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void shutdownExecutorPool() {
        if (_serverListRefreshExecutor != null) {
            _serverListRefreshExecutor.shutdown();
        }
    }

    class ServerListRefreshExecutorThread implements Runnable {
        @Override
        public void run() {
            // Throwable is caught and logged, so a failed discovery fetch ends only this run and
            // does not propagate out of run().
            try {
                obtainFilteredListOfServers();
            } catch (Throwable e) {
                LOGGER
                        .error(
                                "Exception while updating List of Servers obtained from Discovery client",
                                e);
            }
        }
    }

    /**
     * Picks the lookup by priority: vipAddress with version, security and regions, then
     * hostAndPort mode, otherwise appName with version and security. The result replaces the whole
     * server list.
     */
    private void obtainFilteredListOfServers() {
        List<Server> ls = new ArrayList<Server>();
        if (vipAddress != null) {
            ls = ServerPoolHelper
                    .getServerPoolFromDiscoveryClientUsingVipAddress(vipAddress,
                            version, isSecure, serviceRegions);
        } else if (usingHostAndPort && (hostAndPort != null)) {
            ls = ServerPoolHelper
                    .getServerPoolFromDiscoveryClientUsingHostAndPort(hostAndPort);
        } else {
            ls = ServerPoolHelper.getServerPoolFromDiscoveryClient(appName,
                    version, isSecure);
        }
        LogManager.debug("List of Servers obtained from Discovery client:" + ls);
        updateAllServerList(ls);
    }

    /**
     * Marks every incoming server alive before publishing the list, then runs the superclass quick
     * ping to check them; a call made while the flag is true returns without updating anything.
     */
    protected void updateAllServerList(List<Server> ls) {
        if (!serverListUpdateInProgress.get()) {
            serverListUpdateInProgress.set(true);
            for (Server s : ls) {
                s.setAlive(true);
            }
            setServersList(ls);
            super.forceQuickPing();
            serverListUpdateInProgress.set(false);
        }
    }


}
