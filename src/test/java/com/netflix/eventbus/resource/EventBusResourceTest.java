/*
 * Starts one embedded server for the class, with a Jersey servlet that scans the event-bus
 * resource package, and drives the event bus's REST resources over HTTP. Events are published
 * directly on the process-wide bus returned by EventBusProvider. One test registers a subscriber,
 * finds its id in the subscriber listing, and adds, rejects and removes a filter, checking each
 * time which published events reach the subscriber. The other test opens the live endpoint and
 * reads the first line that starts with "data:". Both tests share the server and the global bus,
 * so the subscriber is unregistered in a finally block.
 */
package com.netflix.eventbus.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.server.base.LocalServer;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventBusResourceTest {

    public static class OrderEvent {
        private final String country;

        public OrderEvent(String country) {
            this.country = country;
        }

        public String getCountry() {
            return country;
        }
    }

    public static class OrderSubscriber {
        /**
         * The list is thread-safe, so additions from whatever thread the bus delivers on are
         * visible to the test's assertions without extra locking.
         */
        final List<String> received = new CopyOnWriteArrayList<String>();

        /**
         * The test checks received right after each publish, with no wait, so it depends on
         * delivery having finished before publish returns.
         */
        @Subscribe(syncIfAllowed = true)
        public void onOrder(OrderEvent event) {
            received.add(event.getCountry());
        }
    }

    private static LocalServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        ServletHolder jersey = new ServletHolder(new ServletContainer());
        // Jersey finds the resource classes by scanning this package, so resources outside it are
        // not served.
        jersey.setInitParameter("com.sun.jersey.config.property.packages", "com.netflix.eventbus.resource");
        // Turns on Jersey's Jackson POJO mapping, so resource return values are written as JSON.
        jersey.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
        // Maps every path to Jersey, so the /eventbus/... URLs below reach the scanned resources.
        server.context.addServlet(jersey, "/*");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void filtersAreEditedThroughTheResource() throws Exception {
        OrderSubscriber subscriber = new OrderSubscriber();
        EventBusProvider.getEventBus().registerSubscriber(subscriber);
        try {
            // Before any filter change, this instance still follows the cluster configuration.
            assertTrue(server.call("GET", "/eventbus/config/cluster/enabled", null).body.contains("true"));

            LocalServer.Reply subscribers = server.call("GET", "/eventbus/subscribers?eventType=" + OrderEvent.class.getName(), null);
            assertEquals(200, subscribers.status);
            // Captures the hex id from a JSON object whose later text mentions OrderSubscriber.
            // [^}]* keeps the match inside one object, so the id field must come before the class
            // name in that object.
            Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([0-9a-f]+)\"[^}]*OrderSubscriber").matcher(subscribers.body);
            assertTrue(subscribers.body, id.find());
            String path = "/eventbus/subscribers/" + id.group(1) + "/filters";

            // The filter is sent in EQUALS syntax. The reply shows it normalized as "country =
            // 'US'", which the next assertion relies on.
            LocalServer.Reply added = server.call("PUT", path + "?filter=" + URLEncoder.encode("country EQUALS 'US'", "UTF-8"), null);
            assertEquals(200, added.status);
            assertTrue(added.body, added.body.contains("country = 'US'"));
            EventBusProvider.getEventBus().publish(new OrderEvent("US"));
            EventBusProvider.getEventBus().publish(new OrderEvent("CA"));
            // With the filter country = 'US', the US order passes and the CA order is dropped,
            // leaving exactly ["US"].
            assertEquals(java.util.Collections.singletonList("US"), subscriber.received);

            // A filter change takes this instance out of the cluster configuration.
            assertTrue(server.call("GET", "/eventbus/config/cluster/enabled", null).body.contains("false"));

            // "country = " has no right-hand value, so parsing fails and the resource answers 400
            // with a parse-error message.
            LocalServer.Reply badFilter = server.call("PUT", path + "?filter=" + URLEncoder.encode("country = ", "UTF-8"), null);
            assertEquals(400, badFilter.status);
            assertTrue(badFilter.body, badFilter.body.contains("Filter parse error"));
            assertEquals(404, server.call("GET", "/eventbus/subscribers/nope/filters", null).status);
            assertEquals(404, server.call("GET", "/eventbus/events/com.example.NoSuchEvent/filters", null).status);
            assertTrue(server.call("GET", "/eventbus/events", null).body.contains(OrderEvent.class.getName()));

            // Removal uses the "filters" parameter and writes the filter without spaces. It must
            // still match the filter added earlier, or the next CA event stays filtered.
            LocalServer.Reply removed = server.call("DELETE", path + "?filters=" + URLEncoder.encode("country='US'", "UTF-8"), null);
            assertEquals(200, removed.status);
            EventBusProvider.getEventBus().publish(new OrderEvent("CA"));
            // Two entries means the earlier US plus this CA, which passed only because the filter
            // is gone.
            assertEquals(2, subscriber.received.size());
        } finally {
            // Unregisters even when an assertion fails, so the subscriber does not stay on the
            // shared bus for the other test.
            EventBusProvider.getEventBus().unregisterSubscriber(subscriber);
        }
    }

    @Test
    public void liveEventsAreStreamed() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                server.url("/eventbus/live?eventType=" + OrderEvent.class.getName())).openConnection();
        // Bounds each blocking read to five seconds, so a stream that never sends an event fails
        // the test instead of hanging it.
        connection.setReadTimeout(5000);
        // Waits for the response headers, so the stream is open before the publisher starts.
        assertEquals(200, connection.getResponseCode());
        // Keeps publishing every 20 ms until interrupted, so at least one event is published after
        // the stream is listening, whatever the timing.
        Thread publisher = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    EventBusProvider.getEventBus().publish(new OrderEvent("BR"));
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep clears the interrupted flag, so without this
                        // return the loop would keep running.
                        return;
                    }
                }
            }
        };
        publisher.start();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            // Skips any line that does not start with "data:", such as blank separator lines.
            while (line != null && !line.startsWith("data:")) {
                line = reader.readLine();
            }
            assertEquals("data: {\"country\":\"BR\"}", line);
        } finally {
            // Stops the publisher and closes the stream on every path, so neither outlives the
            // test.
            publisher.interrupt();
            connection.disconnect();
        }
        // An event type that names no class is rejected with 400 before any stream is opened.
        assertEquals(400, server.call("GET", "/eventbus/live?eventType=com.example.Nope", null).status);
    }
}
