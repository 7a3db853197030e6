/*
 * Builds the host list for a Cassandra connection pool from the discovery client on every call to
 * get(), so each call reflects the registry as it is now. The cluster name given at construction
 * is the application name looked up, and only UP instances become hosts.
 */
package com.netflix.cassandra;

import java.util.List;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.shared.Application;

/**
 * Supplies the Cassandra hosts of a cluster: the UP instances of the discovery application named
 * after the cluster, on the Thrift port. Throws when the application has none.
 */
public class NetflixDiscoveryHostSupplier implements Supplier<List<Host>> {
    private final String clusterName;

    public NetflixDiscoveryHostSupplier(String clusterName) {
        this.clusterName = clusterName;
    }

    @Override
    public List<Host> get() {
        // A missing discovery client is treated like a missing application: both give an empty
        // list and then the exception below.
        DiscoveryClient discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
        Application app = (discoveryClient == null) ? null : discoveryClient.getApplication(clusterName);
        List<Host> hosts = Lists.newArrayList();
        if (app != null) {
            for (InstanceInfo instance : app.getInstances()) {
                if (instance.getStatus() == InstanceInfo.InstanceStatus.UP) {
                    // Only the host name is taken from the instance; its registered port is
                    // ignored and every host gets the pool's default RPC port.
                    hosts.add(new Host(instance.getHostName(), ConnectionPoolConfigurationImpl.DEFAULT_RPC_PORT));
                }
            }
        }
        if (hosts.isEmpty()) {
            throw new RuntimeException("No hosts found in discovery for cluster " + clusterName);
        }
        return hosts;
    }
}
