/*
 * Keeps the full server list and a derived up list, and hands each choice to an IRule, which reads
 * the up list back through getServerList(true). Every list change and every ping pass builds a new
 * list and swaps the volatile reference, so readers see either the old list or the new one, whole.
 * Setting a ping starts a daemon timer that calls pingServers every interval. setServersList,
 * addServers and setPing also ping at once, so the up list follows the change. markServerDown
 * drops a server from the up list until the next ping pass decides again.
 */
package com.netflix.loadbalancer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.netflix.client.IClientConfigAware;
import com.netflix.client.PrimeConnections;
import com.netflix.client.config.IClientConfig;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A load balancer over a list of servers: the rule chooses among the servers that are up, and a
 * timer pings every server at the ping interval to keep the up list current.
 */
public class BaseLoadBalancer extends AbstractLoadBalancer implements IClientConfigAware {

    private static final Logger logger = LoggerFactory.getLogger(BaseLoadBalancer.class);

    protected String name = "default";
    protected IRule rule = new RoundRobinRule();
    protected IPing ping = null;
    protected volatile List<Server> allServerList = Collections.synchronizedList(new ArrayList<Server>());
    protected volatile List<Server> upServerList = Collections.synchronizedList(new ArrayList<Server>());
    protected LoadBalancerStats lbStats;
    protected int pingIntervalSeconds = 10;
    protected int maxTotalPingTimeSeconds = 5;
    protected Timer lbTimer = null;
    private PrimeConnections primeConnections;
    private volatile boolean enablePrimingConnections = false;

    public BaseLoadBalancer() {
        // No ping is set here, so no timer runs and every server counts as up whenever the list is
        // set.
        this.lbStats = new LoadBalancerStats(name);
        rule.setLoadBalancer(this);
    }

    public BaseLoadBalancer(String name, IRule rule, LoadBalancerStats stats, IPing ping) {
        this.name = name;
        // Null stats get a default, and setRule likewise swaps a null rule for round robin.
        // setPing then starts the timer and pings the still-empty list.
        this.lbStats = stats != null ? stats : new LoadBalancerStats(name);
        setRule(rule);
        setPing(ping);
    }

    public BaseLoadBalancer(IPing ping, IRule rule) {
        this("default", rule, null, ping);
    }

    public void init() {
    }

    /**
     * Takes the name, rule, ping and ping timing from the client's configuration.
     */
    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        setName(clientConfig.getClientName());
        // Fresh stats under the configured name replace any earlier stats.
        lbStats = new LoadBalancerStats(name);
        try {
            Object ruleClassName = clientConfig.getProperty(NiwsClientConfigKey.NFLoadBalancerRuleClassName);
            if (ruleClassName != null) {
                // The rule class needs a public no-argument constructor. Any failure in this
                // block, including a number that cannot be parsed, becomes an
                // IllegalArgumentException.
                IRule newRule = (IRule) Class.forName(String.valueOf(ruleClassName)).newInstance();
                if (newRule instanceof IClientConfigAware) {
                    ((IClientConfigAware) newRule).initWithNiwsConfig(clientConfig);
                }
                setRule(newRule);
            }
            // The interval is stored without restarting the timer; it takes effect when setPing
            // below, or a later setupPingTask, rebuilds the timer.
            pingIntervalSeconds = Integer.parseInt(String.valueOf(clientConfig.getProperty(NiwsClientConfigKey.NFLoadBalancerPingInterval, pingIntervalSeconds)));
            maxTotalPingTimeSeconds = Integer.parseInt(String.valueOf(clientConfig.getProperty(NiwsClientConfigKey.NFLoadBalancerMaxTotalPingTime, maxTotalPingTimeSeconds)));
            Object pingClassName = clientConfig.getProperty(NiwsClientConfigKey.NFLoadBalancerPingClassName);
            if (pingClassName != null) {
                IPing newPing = (IPing) Class.forName(String.valueOf(pingClassName)).newInstance();
                if (newPing instanceof IClientConfigAware) {
                    ((IClientConfigAware) newPing).initWithNiwsConfig(clientConfig);
                }
                // Setting the ping last means its timer starts with the interval just read.
                setPing(newPing);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to initialize load balancer " + name, e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRule(IRule rule) {
        // A null rule falls back to round robin and gets its back-reference, so chooseServer finds
        // a rule after any setRule call.
        this.rule = rule != null ? rule : new RoundRobinRule();
        this.rule.setLoadBalancer(this);
    }

    /**
     * Sets the ping and starts pinging at the ping interval; a null ping stops it and every
     * server counts as up.
     */
    public void setPing(IPing ping) {
        this.ping = ping;
        setupPingTask();
        forceQuickPing();
    }

    void setupPingTask() {
        // Cancelling first keeps a single timer when the ping or the interval changes.
        cancelPingTask();
        if (ping != null) {
            lbTimer = new Timer("NFLoadBalancer-PingTimer-" + name, true);
            // The first run and the period both equal the interval, so 10 seconds gives 10000 ms.
            // Errors are logged and swallowed because an escaping exception would end the Timer
            // thread.
            lbTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        pingServers();
                    } catch (Throwable t) {
                        logger.error("Error pinging servers of " + name, t);
                    }
                }
            }, pingIntervalSeconds * 1000L, pingIntervalSeconds * 1000L);
        }
    }

    public void setPingInterval(int pingIntervalSeconds) {
        // Values under 1 are ignored, which also keeps the Timer period positive.
        if (pingIntervalSeconds < 1) {
            return;
        }
        this.pingIntervalSeconds = pingIntervalSeconds;
        setupPingTask();
    }

    public void setMaxTotalPingTime(int maxTotalPingTimeSeconds) {
        if (maxTotalPingTimeSeconds < 1) {
            return;
        }
        this.maxTotalPingTimeSeconds = maxTotalPingTimeSeconds;
    }

    public void cancelPingTask() {
        if (lbTimer != null) {
            lbTimer.cancel();
            lbTimer = null;
        }
    }

    public void forceQuickPing() {
        pingServers();
    }

    /**
     * Pings every server (within the total ping time) and rebuilds the up list. Without a ping
     * every server is up.
     */
    protected synchronized void pingServers() {
        // A copy is pinged, so setServersList can swap the list during a pass; synchronized stops
        // timer passes and forced pings from overlapping.
        List<Server> servers = new ArrayList<Server>(allServerList);
        List<Server> newUpList = new ArrayList<Server>();
        long deadline = System.currentTimeMillis() + maxTotalPingTimeSeconds * 1000L;
        for (Server s : servers) {
            boolean alive = true;
            if (ping != null) {
                // Once the time budget runs out, the remaining servers keep their previous alive
                // flag without a ping. With 5 seconds and a first ping taking 6, for example,
                // every later server keeps its last state.
                alive = System.currentTimeMillis() <= deadline ? ping.isAlive(s) : s.isAlive();
            }
            s.setAlive(alive);
            if (alive) {
                newUpList.add(s);
            }
        }
        // The up list keeps the order of the full list.
        upServerList = Collections.synchronizedList(newUpList);
    }

    public void setServersList(List<Server> servers) {
        // Drops nulls and equal duplicates, keeping first occurrences: [a, b, a, null] becomes [a,
        // b]. A null argument empties the list.
        List<Server> newList = new ArrayList<Server>();
        if (servers != null) {
            for (Server s : servers) {
                if (s != null && !newList.contains(s)) {
                    newList.add(s);
                }
            }
        }
        allServerList = Collections.synchronizedList(newList);
        // Pinging right away keeps servers that have left the full list out of the up list.
        forceQuickPing();
    }

    @Override
    public void addServers(List<Server> newServers) {
        // With nothing to add there is no rebuild and no ping.
        if (newServers == null || newServers.isEmpty()) {
            return;
        }
        List<Server> newList = new ArrayList<Server>(allServerList);
        newList.addAll(newServers);
        setServersList(newList);
    }

    @Override
    public List<Server> getServerList(boolean availableOnly) {
        // Returns an unmodifiable snapshot that later swaps do not affect.
        return Collections.unmodifiableList(new ArrayList<Server>(availableOnly ? upServerList : allServerList));
    }

    @Override
    public List<Server> getServerList(ServerGroup serverGroup) {
        // A null group throws NullPointerException from the switch.
        switch (serverGroup) {
        case ALL:
            return getServerList(false);
        case STATUS_UP:
            return getServerList(true);
        default:
            // The not-up group is a new, modifiable list: all servers minus those in the up list.
            List<Server> notUp = new ArrayList<Server>(allServerList);
            notUp.removeAll(upServerList);
            return notUp;
        }
    }

    @Override
    public Server chooseServer(Object key) {
        // Callers must handle null, which comes back when there is no rule or the rule throws.
        if (rule == null) {
            return null;
        }
        try {
            return rule.choose(this, key);
        } catch (Throwable t) {
            logger.warn("LoadBalancer " + name + ": error choosing server for key " + key, t);
            return null;
        }
    }

    @Override
    public void markServerDown(Server server) {
        if (server == null) {
            return;
        }
        // Every equal entry in the full list is flagged down, and the up list loses the server by
        // copy and swap. The next ping pass may mark it up again.
        for (Server s : new ArrayList<Server>(allServerList)) {
            if (s.equals(server)) {
                s.setAlive(false);
            }
        }
        List<Server> newUpList = new ArrayList<Server>(upServerList);
        newUpList.remove(server);
        upServerList = Collections.synchronizedList(newUpList);
    }

    @Override
    public LoadBalancerStats getLoadBalancerStats() {
        return lbStats;
    }

    public PrimeConnections getPrimeConnections() {
        return primeConnections;
    }

    public void setPrimeConnections(PrimeConnections primeConnections) {
        this.primeConnections = primeConnections;
    }

    public void setEnablePrimingConnections(boolean enablePrimingConnections) {
        this.enablePrimingConnections = enablePrimingConnections;
    }

    @Override
    public String toString() {
        return "{NFLoadBalancer:name=" + name + ",current list of Servers=" + allServerList + ",Load balancer stats=" + lbStats + "}";
    }
}
