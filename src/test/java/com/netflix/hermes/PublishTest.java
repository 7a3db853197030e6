/*
 * Starts the hermes library the way a server would, against a PropertyService on a loopback port,
 * and checks publishing, announcement and subscription. setUp configures the repositories,
 * defaults the environment to test, points the platform service client straight at the service,
 * enables polled fast properties, loads them through a PlatformServer and only then initializes
 * HermesLibrary. A publish stores the content and announces its pointer as the property hermesns.
 * plus the topic, which announced reads back and subscribers pick up through polling. tearDown
 * undoes setUp in reverse, ending with the monitor snapshot taken first.
 */
package com.netflix.hermes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.cassandra.MonitorRegistrySnapshot;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.hermes.data.ByteArrayDataEntry;
import com.netflix.hermes.data.CassandraDataPointer;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.DataPointerManager;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.DataConsumeException;
import com.netflix.hermes.exception.PublishException;
import com.netflix.hermes.platformserviceclient.PlatformServiceClient;
import com.netflix.hermes.platformserviceclient.Property;
import com.netflix.hermes.publisher.FastPropertyPublisherUtil;
import com.netflix.hermes.publisher.PurgePolicy;
import com.netflix.hermes.repository.RepositoryFactory;
import com.netflix.hermes.subscriber.Consumer;
import com.netflix.hermes.subscriber.FastPropertySubscriptionManager;
import com.netflix.hermes.subscriber.SubscriptionPolicy;
import com.netflix.library.NFLibraryManager;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.server.base.PlatformServer;

import propertyservice.PropertyService;

/**
 * The library started through the library start-up publishes to the property service stand-in on
 * loopback, also under the ZooKeeper lock.
 */
public class PublishTest {
    /**
     * Taken before anything starts and restored last, so the monitor registry after this class
     * matches the one before it.
     */
    private static MonitorRegistrySnapshot monitors;


    private static PropertyService service;

    @BeforeClass
    public static void setUp() throws Exception {
        monitors = new MonitorRegistrySnapshot();
        RepositoryTest.configure();
        // An environment already set is kept; announced properties are read and deleted under
        // whatever environment is in effect.
        if (NetflixConfiguration.getEnvironment() == null) {
            NetflixConfiguration.setEnvironment("test");
        }
        // Port 0 lets the service choose its port, which is read back through getPort for the
        // client's address.
        service = new PropertyService(0);
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        String client = PlatformServiceClient.PLATFORMSERVICE_CLIENT_NAME;
        // With the load balancer off and the address fixed, the platform service client talks only
        // to this service.
        config.setProperty(client + ".niws.client.InitializeNFLoadBalancer", "false");
        config.setProperty(client + ".niws.client.DeploymentContextBasedVipAddresses", "127.0.0.1:" + service.getPort());
        config.setProperty("cass_mrgenpop.hermes.astyanax.servers", "127.0.0.1:9160");
        config.setProperty("cass_mrgenpop.hermes.astyanax.failOnClusterNotFound", "false");
        // as a server starts: the persisted fast properties first, then the libraries
        config.setProperty("netflix.server.base.sdb_properties.enable", "true");
        // A short poll interval lets published properties reach subscribers well inside the tests'
        // waits.
        config.setProperty("netflix.config.sdb_properties.poll_interval_ms", "100");
        // The anonymous subclass exists for its initializer, which calls loadDynamicProperties
        // while it is constructed; the instance is not kept.
        new PlatformServer() {
            {
                loadDynamicProperties();
            }
        };
        NFLibraryManager.initLibrary(HermesLibrary.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Subscriptions go first so no consumer runs while the library and REST clients shut down.
        FastPropertySubscriptionManager.getInstance().unsubscribeAll();
        NFLibraryManager.shutdownLibrary(HermesLibrary.class);
        RestClientFactory.shutdownRestClients();
        service.stop();
        monitors.restore();
    }

    private static DataEntry entry(String content) {
        return ByteArrayDataEntry.newInstance(content.getBytes(StandardCharsets.UTF_8), new MetaData.Builder().build(), null);
    }

    /**
     * Reads the topic's announced property from the service for the current environment and turns
     * its value into a pointer, the same one a publish announces.
     */
    private static DataPointer announced(String topic) throws Exception {
        Property prop = new Property();
        prop.setKey("hermesns." + topic);
        prop.setEnv(NetflixConfiguration.getEnvironment());
        return DataPointerManager.getInstance().createDataPointer(PlatformServiceClient.getInstance().getPropertyValue(prop));
    }

    @Test
    public void publishStoresTheContentAndAnnouncesItsPointerAsTheTopicsProperty() throws Exception {
        FastPropertyPublisherUtil.publish("pubTopic", entry("first"), PurgePolicy.DEFAULT_PURGE_POLICY);
        DataPointer pointer = announced("pubTopic");
        // The pointer's repository type picks the repository that holds the content.
        assertEquals("first", new String(RepositoryFactory.getInstance().getRepository(pointer.getRepositoryType()).get(pointer)
                .getContentAsByteArray(), StandardCharsets.UTF_8));

        // a locked publish takes a version after the announced one and announces it
        CassandraDataPointer next = new CassandraDataPointer.Builder().topic("pubTopic").hasMetaData(true).hasContent(true)
                .cluster("hermescl").keyspace("hermes").columnFamily("content").rowId("pubTopic").column("next").build();
        // The returned version is compared as a string, so the test relies on version text
        // ordering the same way as publish order.
        String version = FastPropertyPublisherUtil.synchronizedPublish(next, entry("second"), PurgePolicy.DEFAULT_PURGE_POLICY, 5000);
        assertTrue(version.compareTo(pointer.getVersion()) > 0);
        DataPointer latest = announced("pubTopic");
        assertEquals(version, latest.getVersion());
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8),
                RepositoryFactory.getInstance().getRepository(latest.getRepositoryType()).get(latest).getContentAsByteArray());
    }

    /**
     * The consumer adds to a blocking queue so a test can wait for a delivery with poll and a
     * timeout, which returns null if nothing arrives.
     */
    private static BlockingQueue<String> subscribe(String topic, SubscriptionPolicy policy) throws Exception {
        final BlockingQueue<String> consumed = new LinkedBlockingQueue<String>();
        FastPropertySubscriptionManager.getInstance().subscribe(topic, new Consumer() {
            @Override
            public void consume(DataEntry dataEntry) {
                consumed.add(new String(dataEntry.getContentAsByteArray(), StandardCharsets.UTF_8));
            }
        }, policy);
        return consumed;
    }

    @Test
    public void publishReachesTheSubscriberThroughThePolledPropertiesAndADeletedPropertyGoesAway() throws Exception {
        BlockingQueue<String> consumed = subscribe("polledTopic", SubscriptionPolicy.DEFAULT_POLICY);
        FastPropertyPublisherUtil.publish("polledTopic", entry("v1"), PurgePolicy.DEFAULT_PURGE_POLICY);
        assertEquals("v1", consumed.poll(20, TimeUnit.SECONDS));

        // deleted without a ticket outside prod
        Property prop = new Property();
        prop.setKey("hermesns.polledTopic");
        prop.setEnv(NetflixConfiguration.getEnvironment());
        prop.setUpdatedBy("test");
        prop.setSourceOfUpdate("test");
        PlatformServiceClient.getInstance().deleteProperty(prop);
        // Waits up to 100 rounds of 100 ms, about ten seconds, for the polled configuration to
        // drop the deleted property.
        for (int i = 0; i < 100 && DynamicProperty.getInstance(prop.getKey()).getString() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(DynamicProperty.getInstance(prop.getKey()).getString());
    }

    @Test
    public void subscriberOfAllAnnouncedVersionsConsumesEachNewerVersionOnceInOrder() throws Exception {
        // Under allAnnouncedVersions the subscriber is expected to consume every version announced
        // after the one it has, not only the latest.
        BlockingQueue<String> consumed = subscribe("allTopic",
                new SubscriptionPolicy.Builder().fetchMode(SubscriptionPolicy.FetchMode.allAnnouncedVersions).build());
        FastPropertyPublisherUtil.publish("allTopic", entry("v1"), PurgePolicy.DEFAULT_PURGE_POLICY);
        assertEquals("v1", consumed.poll(20, TimeUnit.SECONDS));
        FastPropertyPublisherUtil.publish("allTopic", entry("v2"), PurgePolicy.DEFAULT_PURGE_POLICY);
        // Keeps the v2 and v3 publishes at least 5 ms apart.
        Thread.sleep(5);
        FastPropertyPublisherUtil.publish("allTopic", entry("v3"), PurgePolicy.DEFAULT_PURGE_POLICY);
        List<String> got = new ArrayList<String>();
        // Collects deliveries until v3 arrives, each wait up to 20 seconds; the list must then be
        // exactly v2 then v3, so v1 is not delivered again and nothing repeats or comes out of
        // order.
        while (!got.contains("v3")) {
            String value = consumed.poll(20, TimeUnit.SECONDS);
            assertNotNull(value);
            got.add(value);
        }
        assertEquals(Arrays.asList("v2", "v3"), got);
    }

    @Test
    public void lockedPublishOfATopicNeverAnnouncedFails() throws Exception {
        // No publish ever announced this topic, so the locked publish has no announced version to
        // follow and must throw PublishException.
        CassandraDataPointer pointer = new CassandraDataPointer.Builder().topic("newTopic").hasMetaData(true).hasContent(true)
                .cluster("hermescl").keyspace("hermes").columnFamily("content").rowId("newTopic").column("v").build();
        try {
            FastPropertyPublisherUtil.synchronizedPublish(pointer, entry("x"), PurgePolicy.DEFAULT_PURGE_POLICY, 5000);
            fail("published without an announced property");
        } catch (PublishException expected) {
        }
    }

    @Test
    public void subscriberFallsBackToThePreviousAnnouncedVersionWhenItsConsumerRefusesTheLatest() throws Exception {
        // Both versions are announced before the subscription starts, with bad as the latest.
        FastPropertyPublisherUtil.publish("fallbackTopic", entry("good"), PurgePolicy.DEFAULT_PURGE_POLICY);
        Thread.sleep(5);
        FastPropertyPublisherUtil.publish("fallbackTopic", entry("bad"), PurgePolicy.DEFAULT_PURGE_POLICY);

        final BlockingQueue<String> consumed = new LinkedBlockingQueue<String>();
        // Subscribed without a policy argument; the consumer refuses bad by throwing
        // DataConsumeException.
        FastPropertySubscriptionManager.getInstance().subscribe("fallbackTopic", new Consumer() {
            @Override
            public void consume(DataEntry dataEntry) throws DataConsumeException {
                String value = new String(dataEntry.getContentAsByteArray(), StandardCharsets.UTF_8);
                if (value.equals("bad")) {
                    throw new DataConsumeException("cannot use " + value);
                }
                consumed.add(value);
            }
        });
        // good arriving first shows the subscriber went back to the previous announced version
        // after the refusal.
        assertEquals("good", consumed.poll(20, TimeUnit.SECONDS));
    }
}
