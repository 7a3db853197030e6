/*
 * Checks that fast-property subscriptions deliver topic versions. announce writes a direct
 * pointer's string form into property hermesns plus the topic, and the subscription manager or a
 * FastData holder reads the pointer and hands its content to consumers. Setup reuses
 * RepositoryTest's configuration; teardown unsubscribes everything on the shared manager singleton
 * before restoring monitors. Values cross from delivery threads to the test thread through
 * blocking queues, each polled with a ten-second timeout.
 */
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

import com.netflix.cassandra.MonitorRegistrySnapshot;
import com.netflix.config.ConfigurationManager;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DirectDataPointer;
import com.netflix.hermes.exception.DuplicateSubscriptionException;
import com.netflix.hermes.subscriber.Consumer;
import com.netflix.hermes.subscriber.Decoder;
import com.netflix.hermes.subscriber.FastData;
import com.netflix.hermes.subscriber.FastPropertySubscriptionManager;
import com.netflix.hermes.subscriber.Subscription;
import com.netflix.hermes.subscriber.SubscriptionManager;

/**
 * A subscriber is told of each version announced as the topic's fast property.
 */
public class SubscriptionTest {
    private static MonitorRegistrySnapshot monitors;


    @BeforeClass
    public static void setUp() throws Exception {
        monitors = new MonitorRegistrySnapshot();
        RepositoryTest.configure();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Unsubscribing comes first because the manager is a singleton; subscriptions left behind
        // would still react to later property changes.
        FastPropertySubscriptionManager.getInstance().unsubscribeAll();
        monitors.restore();
    }

    private static void announce(String topic, String version, String value) {
        // Direct pointers carry the value inline, so announcing needs no repository write, only a
        // property change.
        ConfigurationManager.getConfigInstance().setProperty("hermesns." + topic,
                new DirectDataPointer.Builder().topic(topic).version(version).dataString(value).build().toString());
    }

    @Test
    public void subscriberConsumesTheAnnouncedVersionAndEachNewOne() throws Exception {
        // The consumer runs on the delivery thread, so results come back through a thread-safe
        // queue.
        final BlockingQueue<String> consumed = new LinkedBlockingQueue<String>();
        // Announced before subscribing, so the first value comes from the subscription's initial
        // read of the existing property.
        announce("subTopic", "2026-01-01T00:00:00.000Z", "first");
        SubscriptionManager manager = FastPropertySubscriptionManager.getInstance();
        Subscription subscription = manager.subscribe("subTopic", new Consumer() {
            @Override
            public void consume(DataEntry dataEntry) {
                consumed.add(new String(dataEntry.getContentAsByteArray(), StandardCharsets.UTF_8));
            }
        });
        // Waits up to 10000 ms for that initial update; the poll after it still allows ten seconds
        // more.
        subscription.waitInitUpdate(10000);
        assertEquals("first", consumed.poll(10, TimeUnit.SECONDS));

        // A later version replaces the property value and reaches the same subscription without
        // resubscribing.
        announce("subTopic", "2026-01-02T00:00:00.000Z", "second");
        assertEquals("second", consumed.poll(10, TimeUnit.SECONDS));

        try {
            // A second subscribe to the same topic on the same manager throws
            // DuplicateSubscriptionException, even with a different consumer.
            manager.subscribe("subTopic", new Consumer() {
                @Override
                public void consume(DataEntry dataEntry) {
                }
            });
            fail("second subscription to one topic");
        } catch (DuplicateSubscriptionException expected) {
        }
    }

    @Test
    public void fastDataHoldsTheDecodedLatestValueAndTellsItsListeners() throws Exception {
        final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        announce("fastDataTopic", "2026-01-01T00:00:00.000Z", "41");
        // The decoder turns the content bytes into an Integer, so the text 41 becomes 41.
        FastData<Integer> data = new FastData.Builder<Integer>().topic("fastDataTopic").decoder(new Decoder<Integer>() {
            @Override
            public Integer decode(byte[] contentBytes) {
                return Integer.valueOf(new String(contentBytes, StandardCharsets.UTF_8));
            }
        }).listener(new FastData.Listener<Integer>() {
            @Override
            public void onValueChange(Integer oldValue, Integer newValue) {
                changes.add(oldValue + "->" + newValue);
            }
        }).initWaitTime(10000).build();
        // Asserted right after build, which relies on the initial load finishing within the
        // initWaitTime of 10000 ms.
        assertEquals(Integer.valueOf(41), data.getValue());

        announce("fastDataTopic", "2026-01-02T00:00:00.000Z", "42");
        String change = changes.poll(10, TimeUnit.SECONDS);
        // The initial load may or may not reach the listener as a change from null, which string
        // concatenation renders as null->41; skipping that one entry lets either order pass.
        if ("null->41".equals(change)) {
            change = changes.poll(10, TimeUnit.SECONDS);
        }
        assertEquals("41->42", change);
        // getValue already holds the new value once the listener has seen the change.
        assertEquals(Integer.valueOf(42), data.getValue());
    }
}
