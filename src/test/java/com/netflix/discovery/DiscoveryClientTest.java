package com.netflix.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.cloudutils.VipAddressUtils;
import com.netflix.config.ConfigurationManager;
import com.netflix.discoveryservice.DiscoveryService;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerPoolHelper;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;
import com.netflix.server.base.PlatformServer;

/**
 * Instances register with the discovery service stand-in on loopback, and this instance's
 * DiscoveryClient finds them by application and VIP address.
 */
public class DiscoveryClientTest {

    private DiscoveryService service;
    private DiscoveryClient a;
    private DiscoveryClient b;

    @Before
    public void setUp() throws Exception {
        service = LoopbackInstances.startDiscovery();
        // Instance a serves only sample:7001, while b serves both addresses, so a lookup by
        // other:7001 finds b alone.
        a = LoopbackInstances.register("sample", 7101, "sample:7001", "us-east-1c");
        b = LoopbackInstances.register("sample", 7102, "sample:7001,other:7001", "us-east-1d");
    }

    @After
    public void tearDown() {
        a.shutdown();
        b.shutdown();
        DiscoveryManager.getInstance().shutdownComponent();
        service.stop();
    }

    @Test
    public void findsInstancesByApplicationAndVipAddress() throws Exception {
        DiscoveryClient client = LoopbackInstances.initDiscoveryManager();

        // The application is looked up as "SAMPLE" though registered as "sample".
        assertEquals(2, client.getApplication("SAMPLE").getInstances().size());
        assertEquals(2, client.getInstancesByVipAddress("sample:7001", false, null).size());
        List<InstanceInfo> other = client.getInstancesByVipAddress("other:7001", false);
        assertEquals(1, other.size());
        assertEquals("us-east-1d", DiscoveryClient.getZone(other.get(0)));
        assertEquals(1, client.getInstancesById("i-7101").size());
        // With "eu-west-1" as the last argument neither instance matches, and the list is empty.
        assertTrue(client.getInstancesByVipAddress("sample:7001", false, "eu-west-1").isEmpty());

        // The URL's host and port select sample:7001; both instances come back as servers with the
        // loopback host and their zone.
        List<Server> servers = ServerPoolHelper.getServerPoolFromDiscoveryClientUsingVipAddress("http://sample:7001/path", null, false);
        assertEquals(2, servers.size());
        assertEquals("127.0.0.1", servers.get(0).getHost());
        assertTrue(servers.get(0).getZone().startsWith("us-east-1"));

        // an instance that leaves disappears from the next fetch
        b.shutdown();
        // 2.5 seconds spans more than two cycles of the one-second refresh set by startDiscovery,
        // so the client has refetched after b unregistered.
        Thread.sleep(2500);
        assertEquals(1, client.getApplication("SAMPLE").getInstances().size());
        assertNull(client.getApplication("NOSUCHAPP"));
    }

    @Test
    public void libraryStartRegistersTheServerUpAndItsShutdownUnregisters() throws Exception {
        PlatformServer server = new PlatformServer();
        server.contextInitialized(null);
        DiscoveryClient client = DiscoveryManager.getInstance().getDiscoveryClient();
        Thread.sleep(2500); // the UP set at the end of the start goes out with the next renewal
        assertTrue(client.fetchRegistry());
        assertEquals(InstanceInfo.InstanceStatus.UP, client.getApplication("PLATFORM").getInstances().get(0).getStatus());
        // Unregisters the server; a, a separate client, then fetches a registry without PLATFORM.
        server.contextDestroyed(null);
        assertTrue(a.fetchRegistry());
        assertNull(a.getApplication("PLATFORM"));
    }

    @Test
    public void resolvesVipMacrosFromClientSettings() {
        NiwsClientConfig config = new NiwsClientConfig();
        config.setClientName("macroclient");
        config.setProperty(NiwsClientConfigKey.AppName, "sample");
        config.setProperty(NiwsClientConfigKey.Port, 7001);
        // Each entry is filled from appName and port, and the space after the comma is gone in the
        // result.
        config.setProperty(NiwsClientConfigKey.DeploymentContextBasedVipAddresses, "${appName}:${port}, ${appName}-cache:${port}");
        assertEquals("sample:7001,sample-cache:7001", config.resolveDeploymentContextbasedVipAddresses());
        // An empty VIP string resolves to null, not to an empty string.
        assertNull(new VipAddressUtils().resolve("", config));
    }

    @Test
    public void resolvesVipMacrosWhoseValuesHoldMacros() {
        // The macro's value itself holds ${appName}, so resolution takes more than one pass:
        // ${macroclient.cacheVip} becomes ${appName}-cache, then sample-cache.
        ConfigurationManager.getConfigInstance().setProperty("macroclient.cacheVip", "${appName}-cache");
        assertEquals("sample-cache:7001",
                VipAddressUtils.resolveDeploymentContextBasedVipAddresses("${macroclient.cacheVip}:${port}", "sample", 7001, null));
    }
}
