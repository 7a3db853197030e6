package com.netflix.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.cassandra.CassandraMonitors;
import com.netflix.config.ConfigurationManager;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DirectDataPointer;
import com.netflix.hermes.exception.DuplicateSubscriptionException;
import com.netflix.hermes.subscriber.Consumer;
import com.netflix.hermes.subscriber.FastPropertySubscriptionManager;
import com.netflix.hermes.subscriber.Subscription;
import com.netflix.hermes.subscriber.SubscriptionManager;

/**
 * A subscriber is told of each version announced as the topic's fast property.
 */
public class SubscriptionTest {

    @BeforeClass
    public static void setUp() {
        RepositoryTest.configure();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        FastPropertySubscriptionManager.getInstance().unsubscribeAll();
        CassandraMonitors.unregisterAll();
    }

    private static void announce(String topic, String version, String value) {
        ConfigurationManager.getConfigInstance().setProperty("hermesns." + topic,
                new DirectDataPointer.Builder().topic(topic).version(version).dataString(value).build().toString());
    }

    @Test
    public void subscriberConsumesTheAnnouncedVersionAndEachNewOne() throws Exception {
        final BlockingQueue<String> consumed = new LinkedBlockingQueue<String>();
        announce("subTopic", "2026-01-01T00:00:00.000Z", "first");
        SubscriptionManager manager = FastPropertySubscriptionManager.getInstance();
        Subscription subscription = manager.subscribe("subTopic", new Consumer() {
            @Override
            public void consume(DataEntry dataEntry) {
                consumed.add(new String(dataEntry.getContentAsByteArray(), StandardCharsets.UTF_8));
            }
        });
        subscription.waitInitUpdate(10000);
        assertEquals("first", consumed.poll(10, TimeUnit.SECONDS));

        announce("subTopic", "2026-01-02T00:00:00.000Z", "second");
        assertEquals("second", consumed.poll(10, TimeUnit.SECONDS));

        try {
            manager.subscribe("subTopic", new Consumer() {
                @Override
                public void consume(DataEntry dataEntry) {
                }
            });
            fail("second subscription to one topic");
        } catch (DuplicateSubscriptionException expected) {
        }
    }
}
