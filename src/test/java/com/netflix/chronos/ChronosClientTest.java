/*
 * Starts a local event service and a loopback discovery server, registers the service under VIP
 * chronos:7001, and sets the datacenter to cloud so that ChronosClient finds the service through
 * discovery. It checks that a synchronous post and an asynchronous submit arrive in order and are
 * counted, and that a post to the closed service throws and counts one failure. The finally block
 * puts the datacenter back and shuts down the instance, discovery and the service.
 */
package com.netflix.chronos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.chronosservice.EventService;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.LoopbackInstances;
import com.netflix.discoveryservice.DiscoveryService;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * In the cloud the client posts to the event service instances of its VIP address, found in
 * discovery.
 */
public class ChronosClientTest {
    @Test
    public void postsAndSubmitsEvents() throws Exception {
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        NetflixConfiguration config = NetflixConfiguration.getConfigInstance();
        EventService events = new EventService(0);
        DiscoveryService discovery = LoopbackInstances.startDiscovery();
        DiscoveryClient instance = LoopbackInstances.register("chronos", events.getPort(), "chronos:7001", "us-east-1c");
        // The previous datacenter is saved so the finally block can restore it for later tests.
        Object datacenter = config.getProperty("netflix.datacenter");
        try {
            LoopbackInstances.initDiscoveryManager();
            config.setProperty("platform_chronos_client.niws.client.DeploymentContextBasedVipAddresses", "chronos:7001");
            config.setProperty("netflix.datacenter", "cloud");
            ChronosClient client = new ChronosClient();
            client.postEvent("deploy started");
            // The 10-second bound on the future keeps a lost event from hanging the test.
            assertTrue(client.submitEvent("deploy done").get(10, TimeUnit.SECONDS));
            assertEquals("deploy started\ndeploy done\n",
                    IOUtils.toString(new URL("http://127.0.0.1:" + events.getPort() + "/api/v1/event"), "UTF-8"));
            assertEquals(2, client.getChronosSendCount());

            events.close();
            try {
                client.postEvent("nobody listens");
                fail();
            } catch (RuntimeException expected) {
                // The failed post raises the failure counter from 0 to 1.
                assertEquals(1, client.getChronosSendFailureCount());
            }
        } finally {
            config.setProperty("netflix.datacenter", datacenter);
            instance.shutdown();
            DiscoveryManager.getInstance().shutdownComponent();
            discovery.stop();
            events.close();
        }
    }
}
