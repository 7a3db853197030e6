/*
 * Decides liveness from the discovery client's current list for one hostAndPort and, while doing
 * so, feeds newly seen servers into the attached balancer. enableAndInitLearnNewServersFeature
 * must run first: it seeds allServerList and sets lb, and until both are present
 * updateAllServerList returns without changes. Each isAlive call then fetches the list again.
 */
package com.netflix.loadbalancer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ping implementation which does a hostAndPort lookup against the discovery and
 * reports a server as alive if it is in the returned list.
 */
@Deprecated
public class PingDiscoveryUsingHostPort implements IPing {

    String hostAndPort;
    CopyOnWriteArrayList<Server> allServerList = new CopyOnWriteArrayList<Server>();
    NFLoadBalancer lb = null;
    /**
     * Set while a merge is running; a call that finds it set skips the merge.
     */
    protected AtomicBoolean serverListUpdateInProgress = new AtomicBoolean(false);

    @SuppressWarnings("unused")
    private PingDiscoveryUsingHostPort() {

    }

    public PingDiscoveryUsingHostPort(String hostAndPort) {
        super();
        this.hostAndPort = hostAndPort;
    }

    public String getHostAndPort() {
        return hostAndPort;
    }

    public void setHostAndPort(String hostAndPort) {
        this.hostAndPort = hostAndPort;
    }

    /**
     * Seeds the known list with the first lookup and attaches the balancer that later merges
     * update.
     */
    public void enableAndInitLearnNewServersFeature(NFLoadBalancer myLB) {
        List<Server> ls = ServerPoolHelper.getServerPoolFromDiscoveryClientUsingHostAndPort(hostAndPort);
        allServerList.addAll(ls);

        setLb(myLB);
    }

    public NFLoadBalancer getLb() {
        return lb;
    }

    public void setLb(NFLoadBalancer lb) {
        this.lb = lb;
    }

    @Override
    public boolean isAlive(Server server) {
        String id = server.getId();
        boolean isAlive = false;

        // The list is fetched on every call, so each ping costs one discovery lookup; a server
        // counts as alive only if some returned server has the same id.
        List<Server> ls = ServerPoolHelper.getServerPoolFromDiscoveryClientUsingHostAndPort(hostAndPort);
        updateAllServerList(ls);
        for (Server s:ls) {
            if (s.getId().equals(server.getId())) {
                isAlive = true;
                break;
            }
        }
        return isAlive;

    }

    private void updateAllServerList(List<Server> ls) {
        if (!serverListUpdateInProgress.get()) {

            if (   (lb == null)
                    || (allServerList == null)
                    || (allServerList.isEmpty())) {
                return;
            }

            serverListUpdateInProgress.set(true);
            // addAllAbsent returns how many servers were new: known {A,B} and fetched {B,C} adds C
            // and returns 1, and C then goes to the balancer unless the balancer's list already
            // contains it.
            int newlyAddedServers = allServerList.addAllAbsent(ls);
            if (newlyAddedServers > 0) {
                // Only servers missing from the balancer are added, so one that is already present
                // is not added twice.
                List<Server> existingAllServersInLb = lb.getServerList(false);
                List<Server> newServers = new ArrayList<Server>();
                for (Server s : ls) {
                    if (!existingAllServersInLb.contains(s)) {
                        newServers.add(s);
                    }
                }
                lb.addServers(newServers);
            }
            serverListUpdateInProgress.set(false);
        }
    }

}
