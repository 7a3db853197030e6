/*
 * Picks geo server addresses through a Ribbon load balancer and feeds per-request outcomes back
 * into Ribbon server statistics. getHost asks the balancer for a server and picks the port
 * according to PortMode. addStartRequestStat and addEndRequestStat are meant to be called in pairs
 * for the same address, so the active-request count ends where it started. When the balancer is an
 * AbstractLoadBalancer, its own stats object is updated; otherwise a separate one is kept that
 * only this class writes.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.inject.Inject;
import com.netflix.client.ClientFactory;
import com.netflix.governator.guice.lazy.LazySingleton;
import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerStats;
import com.netflix.niws.client.NiwsClientConfig;

import java.net.InetSocketAddress;

/**
 * Uses a ribbon load balancer ({@link ILoadBalancer}) to manage multiple hosts
 * and connecting to them.
 */
@LazySingleton
public class RibbonHostProvider implements HostProvider {

    private final ILoadBalancer loadBalancer;
    private final PortMode portMode;
    private final LoadBalancerStats loadBalancerStats;

    /**
     * Chooses where getHost takes the port from: the edge server port in PipelineProperties, or
     * the port carried by the balancer's Server.
     */
    public enum PortMode {
        USE_PORT_FROM_PROPERTIES,
        USE_PORT_FROM_LOAD_BALANCER;
    }

    @Inject
    public RibbonHostProvider() {
        // The default wiring uses the load balancer named "geoloadbalancer" and takes the port
        // from properties.
        this(ClientFactory.getNamedLoadBalancer("geoloadbalancer",  NiwsClientConfig.class), PortMode.USE_PORT_FROM_PROPERTIES);
    }

    public RibbonHostProvider(ILoadBalancer ribbonLoadBalancer, PortMode portMode) {
        this.loadBalancer = ribbonLoadBalancer;
        this.portMode = portMode;
        if (ribbonLoadBalancer instanceof AbstractLoadBalancer) {
            this.loadBalancerStats = ((AbstractLoadBalancer) ribbonLoadBalancer).getLoadBalancerStats();
        } else {
            this.loadBalancerStats = new LoadBalancerStats("RibbonHostProvider");
        }

    }

    public InetSocketAddress getHost() {
        // The key is null, and null is returned when the balancer has no server to offer.
        Server server = loadBalancer.chooseServer(null);

        if (null == server) {
            return null;
        }

        int port = this.portMode == PortMode.USE_PORT_FROM_PROPERTIES ? PipelineProperties.get().getEdgescapeServerPort() : server.getPort();
        return new InetSocketAddress(server.getHost(), port);
    }

    public void addStartRequestStat(InetSocketAddress host) {
        // Stats are looked up by the host name and port of the given address, so this address must
        // match the one later passed to addEndRequestStat to reach the same entry.
        Server server = new Server(host.getHostName(), host.getPort());
        ServerStats serverStat = loadBalancerStats.getSingleServerStat(server);
        serverStat.incrementActiveRequestsCount();
        serverStat.incrementNumRequests();
    }

    public void addEndRequestStat(InetSocketAddress host, HostProviderStat stat) {
        Server server = new Server(host.getHostName(), host.getPort());
        ServerStats serverStat = loadBalancerStats.getSingleServerStat(server);

        serverStat.decrementActiveRequestsCount();
        // A success resets the run of consecutive failures; a failure extends that run and also
        // adds to the total failure count.
        if (stat.wasSuccessful()) {
            serverStat.clearSuccessiveConnectionFailureCount();
        } else {
            serverStat.incrementSuccessiveConnectionFailureCount();
            serverStat.addToFailureCount();
        }

        serverStat.noteResponseTime(stat.getRequestTime());
    }
}
