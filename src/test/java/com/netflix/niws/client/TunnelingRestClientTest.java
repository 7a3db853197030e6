package com.netflix.niws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.LoopbackInstances;
import com.netflix.discoveryservice.DiscoveryService;
import com.netflix.niws.LoopbackServer;

/**
 * A client with UseTunnel sends its calls through the tunnel client (pointed at a loopback
 * service), under /cloud/&lt;env&gt;/&lt;region&gt;/, naming the target in the path and the
 * NFLX-Forward-To header.
 */
public class TunnelingRestClientTest {

    private DiscoveryService discovery;
    private LoopbackServer tunnel;
    private DiscoveryClient remote;

    @Before
    public void setUp() throws Exception {
        discovery = LoopbackInstances.startDiscovery();
        tunnel = new LoopbackServer(TestResource.class);
        remote = LoopbackInstances.register("remoteapp", 7301, "remoteapp:7001", "eu-west-1a");
        LoopbackInstances.initDiscoveryManager();
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty("tunnel-client.niws.client.DeploymentContextBasedVipAddresses", "127.0.0.1:" + tunnel.getPort());
        config.setProperty("tunnel-client.niws.client.InitializeNFLoadBalancer", "false");
        config.setProperty("tunneled.niws.client.UseTunnel", "true");
        config.setProperty("tunneled.niws.client.DeploymentContextBasedVipAddresses", "remoteapp:7001");
        config.setProperty("tunneled.niws.client.SkipTunnelWithinSameRegion", "false");
    }

    @After
    public void tearDown() {
        RestClientFactory.shutdownRestClients();
        remote.shutdown();
        DiscoveryManager.getInstance().shutdownComponent();
        discovery.stop();
        tunnel.stop();
    }

    @Test
    public void callsGoThroughTheTunnel() throws Exception {
        RestClient rc = RestClientFactory.registerRestClientUsingProperties("tunneled");
        assertTrue(rc instanceof TunnelingRestClient);

        // the load balancer picks the remote instance (zone eu-west-1a): the tunnel forwards to it by VIP
        String viaVip = rc.get(URI.create("/hello")).getEntity(String.class);
        assertEquals("eu-west-1|_discovery:vip:remoteapp:7001/hello|127.0.0.1:7301", viaVip);

        // a full URL the load balancer does not know goes to the tunnel with its host and port
        String viaHost = rc.get(URI.create("http://127.0.0.1:7399/hello")).getEntity(String.class);
        assertEquals("us-east-1|127.0.0.1:7399/hello|null", viaHost);
    }
}
