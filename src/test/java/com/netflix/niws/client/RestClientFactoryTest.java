/*
 * Each test starts a local discovery service and registers two "sampleapp" instances in zone
 * us-east-1c. One is served by a live Jersey server. The other points at a port whose server was
 * already stopped. The tests then build clients from properties, from an application enum, from an
 * explicit load balancer, and with no name, and check how the factory registers them and shuts
 * them down. tearDown closes every client before discovery and the servers stop.
 */
package com.netflix.niws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.LoopbackInstances;
import com.netflix.discoveryservice.DiscoveryService;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.LoadBalancerFactory;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.LoopbackServer;
import com.netflix.registry.resource.ApplicationEnum;

/**
 * Clients registered by name from properties and by application, whose servers come from
 * discovery (stand-in on loopback); unnamed clients; shutting them down.
 */
public class RestClientFactoryTest {

    private DiscoveryService discovery;
    private LoopbackServer server;
    private DiscoveryClient instance;
    private DiscoveryClient deadInstance;
    private int deadPort;

    @Before
    public void setUp() throws Exception {
        discovery = LoopbackInstances.startDiscovery();
        server = new LoopbackServer(TestResource.class);
        instance = LoopbackInstances.register("sampleapp", server.getPort(), "sampleapp:7001", "us-east-1c");
        // A server started and stopped at once leaves a port that nothing listens on, which makes
        // the second registered instance dead.
        LoopbackServer stopped = new LoopbackServer(TestResource.class);
        stopped.stop();
        deadPort = stopped.getPort();
        deadInstance = LoopbackInstances.register("sampleapp", deadPort, "sampleapp:7001", "us-east-1c");
        // Runs after both registrations, so discovery already lists both instances.
        LoopbackInstances.initDiscoveryManager();
    }

    @After
    public void tearDown() {
        // Clients go first, while discovery and the servers they used still exist.
        RestClientFactory.shutdownRestClients();
        instance.shutdown();
        deadInstance.shutdown();
        DiscoveryManager.getInstance().shutdownComponent();
        discovery.stop();
        server.stop();
    }

    @Test
    public void namedClientUsesItsVipThroughTheLoadBalancer() throws Exception {
        // "${appName}" resolves from the AppName property below, so the VIP address becomes
        // "sampleapp:7001", as asserted next.
        ConfigurationManager.getConfigInstance().setProperty("vipclient.niws.client.DeploymentContextBasedVipAddresses", "${appName}:7001");
        ConfigurationManager.getConfigInstance().setProperty("vipclient.niws.client.AppName", "sampleapp");
        RestClient rc = RestClientFactory.registerRestClientUsingProperties("vipclient");
        assertEquals("sampleapp:7001", rc.getVipAddresses());
        assertTrue(LoadBalancerFactory.getInstance().getNamedLoadBalancer("vipclient") instanceof ZoneAwareNIWSDiscoveryLoadBalancer);
        // one of the two instances is down: each call that goes to it is retried on the next server
        for (int i = 0; i < 4; i++) {
            assertEquals("hello", rc.get(URI.create("/hello")).getEntity(String.class));
        }
        ZoneAwareNIWSDiscoveryLoadBalancer<?> lb = (ZoneAwareNIWSDiscoveryLoadBalancer<?>) rc.getLoadBalancer();
        // A failure count above zero shows that at least one call reached the dead port.
        assertTrue(lb.getLoadBalancerStats().getSingleServerStat(new Server("127.0.0.1", deadPort)).getFailureCount() > 0);

        RestClientFactory.shutdownRestClient(rc);
        // Shutting down a named client also removes it from the registry.
        assertNull(RestClientFactory.getClient("vipclient"));
    }

    @Test
    public void clientByApplicationAndUnnamedClients() throws Exception {
        // With a null config the client is keyed by application and a null second key. The
        // relative "/hello" resolves to an instance found in discovery.
        RestClient rc = RestClientFactory.registerClient(ApplicationEnum.SAMPLEAPP, null, (NiwsClientConfig) null);
        assertTrue(rc == RestClientFactory.getClient(ApplicationEnum.SAMPLEAPP, null));
        assertEquals("hello", rc.get(URI.create("/hello")).getEntity(String.class));

        // An unnamed client gets a generated "restClient-" name and is not in the registry. It has
        // no servers of its own, so it needs the full URL at the next call.
        RestClient unnamed = RestClientFactory.createNewRestClient(new NiwsClientConfig());
        assertTrue(unnamed.getRestClientName().startsWith("restClient-"));
        assertNull(RestClientFactory.getClient(unnamed.getRestClientName()));
        assertEquals("hello", unnamed.get(URI.create(server.getBaseUrl() + "/hello")).getEntity(String.class));
    }

    @Test
    public void clientByApplicationWithALoadBalancer() throws Exception {
        // This load balancer knows only the live server, so no call can reach the dead port.
        BaseLoadBalancer lb = new BaseLoadBalancer();
        lb.addServers(Collections.singletonList(new Server("127.0.0.1", server.getPort())));
        RestClient rc = RestClientFactory.registerClient(ApplicationEnum.SAMPLEAPP, "v1", lb);
        assertTrue(rc == RestClientFactory.getClient(ApplicationEnum.SAMPLEAPP, "v1"));
        assertEquals("hello", rc.get(URI.create("/hello")).getEntity(String.class));
    }

    @Test
    public void unnamedClientIsShutDown() throws Exception {
        RestClient unnamed = RestClientFactory.createNewRestClient(new NiwsClientConfig());
        RestClientFactory.shutdownRestClient(unnamed);
        // Shutdown of an unregistered client still stops its executor pool.
        assertTrue(unnamed.executorPool.isShutdown());
    }
}
