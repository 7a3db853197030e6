/*
 * Runs one command under its own key and then listens on the "hystrix-metrics" topic of the event
 * bus. It waits until a JSON message for that key arrives and checks the group, success count and
 * circuit state in it. The listener is removed afterwards whatever the outcome, so the topic is
 * not left with a listener.
 */
package com.netflix.nfhystrix.eventbus;

import com.netflix.eventbus.NFEventBus;
import com.netflix.eventbus.topic.NFEventTopic;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyKey;
import com.netflix.platform.dependencycommand.NFDependencyOwner;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.junit.Test;

/**
 * While the "hystrix-metrics" topic has a listener, the metrics of each command key are published
 * to it as JSON (the stream the explorers' Hystrix page reads).
 */
public class HystrixMetricsTopicTest {

    @Test
    public void listenerOfTheTopicReceivesTheCommandMetricsAsJson() throws Exception {
        // The owner's name() becomes the "group" field checked below, and the key becomes the
        // "name" field the loop filters on.
        NFDependencyCommand<String> command = new NFDependencyCommand<String>(new NFDependencyOwner() {
            public String name() {
                return "METRICS_TEST";
            }
        }, NFDependencyKey.getKey("METRICS_TOPIC_COMMAND")) {
            @Override
            protected String run() throws NFDependencyException {
                return "ok";
            }
        };
        // Running the command once before listening gives the key metrics to publish.
        // rollingCountSUCCESS must therefore be exactly 1.
        Assert.assertEquals("ok", command.execute());

        // onEvent may be called on a publishing thread, so events reach the test thread through a
        // thread-safe blocking queue.
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        NFEventBus.Listener listener = new NFEventBus.Listener() {
            public void onEvent(NFEventTopic topic, Object event) {
                received.add((String) event);
            }
        };
        NFEventBus.Instance.addTopicListener("hystrix-metrics", listener);
        try {
            // Waits at most about 10 seconds. Each poll blocks for up to 1 second, so the deadline
            // is checked at least once a second even when nothing arrives.
            long deadline = System.currentTimeMillis() + 10000;
            JsonNode metrics = null;
            while (metrics == null && System.currentTimeMillis() < deadline) {
                String json = received.poll(1, TimeUnit.SECONDS);
                if (json != null) {
                    JsonNode node = new ObjectMapper().readTree(json);
                    // Metrics of other command keys can arrive on the same topic. Messages whose
                    // name differs are skipped and the loop keeps waiting.
                    if ("METRICS_TOPIC_COMMAND".equals(node.path("name").getTextValue())) {
                        metrics = node;
                    }
                }
            }
            Assert.assertNotNull("no metrics of the command on the topic", metrics);
            Assert.assertEquals("METRICS_TEST", metrics.path("group").getTextValue());
            Assert.assertEquals(1, metrics.path("rollingCountSUCCESS").getIntValue());
            Assert.assertFalse(metrics.path("isCircuitBreakerOpen").getBooleanValue());
        } finally {
            // Runs in finally so that a failed assertion still removes the listener.
            NFEventBus.Instance.removeTopicListener("hystrix-metrics", listener);
        }
    }
}
