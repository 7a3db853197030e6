/*
 * Each test gets a fresh setup: a discovery service on loopback, two loopback servers answering ok
 * at the root path, both registered as lbapp with VIP lbapp:7001 in zones us-east-1c and
 * us-east-1d, and a DiscoveryManager started after the registrations so its first fetch sees them.
 * tearDown unregisters both instances, shuts the manager down, then stops the discovery service
 * and both servers. Tests build load balancers from the factory, from named client properties, or
 * directly, and check server lists, ping results and the choices of round-robin, zone-aware and
 * weighted-response-time rules.
 */
package com.netflix.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.netflix.client.ClientFactory;
import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.LoopbackInstances;
import com.netflix.discoveryservice.DiscoveryService;
import com.netflix.niws.LoopbackServer;
import com.netflix.niws.client.NiwsClientConfig;

/**
 * Load balancers keep their server lists from discovery (stand-in on loopback), ping real
 * servers on loopback and choose by their rules.
 */
public class LoadBalancerTest {

    /**
     * Both loopback servers serve this resource; GET on / answers ok, which is what PingTest asks
     * for when its path is /.
     */
    @Path("/")
    public static class Root {
        @GET
        public String ok() {
            return "ok";
        }
    }

    private DiscoveryService service;
    private LoopbackServer s1;
    private LoopbackServer s2;
    private DiscoveryClient r1;
    private DiscoveryClient r2;

    @Before
    public void setUp() throws Exception {
        service = LoopbackInstances.startDiscovery();
        s1 = new LoopbackServer(Root.class);
        s2 = new LoopbackServer(Root.class);
        r1 = LoopbackInstances.register("lbapp", s1.getPort(), "lbapp:7001", "us-east-1c");
        r2 = LoopbackInstances.register("lbapp", s2.getPort(), "lbapp:7001", "us-east-1d");
        // Started last so its first registry fetch already contains both instances.
        LoopbackInstances.initDiscoveryManager();
    }

    @After
    public void tearDown() {
        r1.shutdown();
        r2.shutdown();
        DiscoveryManager.getInstance().shutdownComponent();
        service.stop();
        s1.stop();
        s2.stop();
    }

    @Test
    public void discoveryPingLoadBalancerChoosesRoundRobin() {
        // The app name is given in upper case while registration used lbapp; both servers are
        // still listed.
        ILoadBalancer lb = LoadBalancerFactory.getInstance().getDiscoveryPingLoadBalancerForApp("LBAPP", null, "lbapp:7001", false);
        assertEquals(2, lb.getServerList(true).size());
        Server first = lb.chooseServer(null);
        Server second = lb.chooseServer(null);
        assertNotEquals(first, second);
        // Round robin over two servers alternates, so the third choice equals the first.
        assertEquals(first, lb.chooseServer(null));
        // The same arguments return the cached instance, not a new balancer.
        assertTrue(lb == LoadBalancerFactory.getInstance().getDiscoveryPingLoadBalancerForApp("LBAPP", null, "lbapp:7001", false));
        lb.markServerDown(first);
        // With first marked down, second is the only candidate, so it is chosen twice in a row.
        assertEquals(second, lb.chooseServer(null));
        assertEquals(second, lb.chooseServer(null));
    }

    @Test
    public void discoveryPingLoadBalancerForHostAndPortFindsItsApp() {
        DiscoveryClient r3 = LoopbackInstances.register("sampleservice", s1.getPort(), "sampleservice:7001", "us-east-1c");
        DiscoveryManager.getInstance().shutdownComponent();
        LoopbackInstances.initDiscoveryManager(); // fetches the registry with r3 in it
        // The host part sampleservice.corp.example with port 7001 leads to app sampleservice,
        // whose only instance runs on s1's port.
        ILoadBalancer lb = LoadBalancerFactory.getInstance().getDiscoveryPingLoadBalancerForHostAndPort("sampleservice.corp.example:7001");
        assertEquals(s1.getPort(), lb.chooseServer(null).getPort());
        // r3 is unregistered here because tearDown only shuts down r1 and r2.
        r3.shutdown();
    }

    @Test
    public void pingTestMarksStoppedServerDown() {
        Server up = new Server("127.0.0.1", s1.getPort());
        Server down = new Server("127.0.0.1", s2.getPort());
        // Stopped before pinging, so connections to its port fail and PingTest reports it not
        // alive.
        s2.stop();
        PingTest ping = new PingTest();
        assertTrue(ping.isAlive(up));
        assertFalse(ping.isAlive(down));

        BaseLoadBalancer lb = new BaseLoadBalancer(ping, new RoundRobinRule());
        lb.addServers(java.util.Arrays.asList(up, down));
        // The assertions right after addServers show the servers already sorted by ping into up
        // and not-up groups.
        assertEquals(java.util.Collections.singletonList(up), lb.getServerList(AbstractLoadBalancer.ServerGroup.STATUS_UP));
        assertEquals(java.util.Collections.singletonList(down), lb.getServerList(AbstractLoadBalancer.ServerGroup.STATUS_NOT_UP));
        // Stops the balancer's periodic ping task so it does not outlive the test.
        lb.cancelPingTask();
    }

    @Test
    public void pingTestAsksItsPath() {
        Server up = new Server("127.0.0.1", s1.getPort());
        PingTest ping = new PingTest();
        // The append string is the path requested; only / is served, so /no-such-page does not
        // count as alive.
        ping.setPingAppendString("/no-such-page");
        assertFalse(ping.isAlive(up));
        ping.setPingAppendString("/");
        assertTrue(ping.isAlive(up));
    }

    @Test
    public void zoneAwareLoadBalancerFromClientPropertiesAvoidsTrippedZone() {
        // The property key starts with the client name; the named load balancer built for it reads
        // the VIP from here.
        ConfigurationManager.getConfigInstance().setProperty("zoneclient.niws.client.DeploymentContextBasedVipAddresses", "lbapp:7001");
        ILoadBalancer lb = ClientFactory.getNamedLoadBalancer("zoneclient", NiwsClientConfig.class);
        assertTrue(lb instanceof ZoneAwareLoadBalancer);
        ZoneAwareLoadBalancer<?> zlb = (ZoneAwareLoadBalancer<?>) lb;
        assertEquals(2, zlb.getServerList(true).size());
        Set<Server> chosen = new HashSet<Server>();
        // With both zones healthy, 50 choices reach both servers.
        for (int i = 0; i < 50; i++) {
            chosen.add(zlb.chooseServer(null));
        }
        assertEquals(2, chosen.size());

        // three successive connection failures trip the server of zone us-east-1c
        Server inC = "us-east-1c".equals(zlb.getServerList(true).get(0).getZone()) ? zlb.getServerList(true).get(0) : zlb.getServerList(true).get(1);
        for (int i = 0; i < 3; i++) {
            // Failures are raised directly on the stats rather than through failed calls.
            zlb.getLoadBalancerStats().getSingleServerStat(inC).incrementSuccessiveConnectionFailureCount();
        }
        for (int i = 0; i < 10; i++) {
            // All 10 choices come from us-east-1d once the us-east-1c server is tripped.
            assertEquals("us-east-1d", zlb.chooseServer(null).getZone());
        }
        zlb.shutdownExecutorPool();
    }

    @Test
    public void weightedResponseTimeRulePrefersTheFasterServer() {
        Server fast = new Server("127.0.0.1", 7501);
        Server slow = new Server("127.0.0.1", 7502);
        // No ping is given, and choices only read the stats, so ports 7501 and 7502 are never
        // contacted.
        BaseLoadBalancer lb = new BaseLoadBalancer(null, new WeightedResponseTimeRule());
        lb.addServers(java.util.Arrays.asList(fast, slow));
        lb.getLoadBalancerStats().getSingleServerStat(fast).noteResponseTime(10);
        // The weights named below are the sum of both times, 1000, minus each server's own: 1000 -
        // 10 = 990 and 1000 - 990 = 10.
        lb.getLoadBalancerStats().getSingleServerStat(slow).noteResponseTime(990);
        int fastChosen = 0;
        for (int i = 0; i < 1000; i++) {
            if (fast.equals(lb.chooseServer(null))) {
                fastChosen++;
            }
        }
        // weights 990 and 10: the fast server takes about 99 in 100
        assertTrue(String.valueOf(fastChosen), fastChosen > 950);
    }
}
