/*
 * Tests CagClient and MessageLossMonitor against a loopback JDK HttpServer that plays both the
 * discovery service and the alert endpoint. A system property points the client's discovery
 * lookups at this server. Its root handler records each lookup path and answers with XML that
 * names the server itself as the alert host, so the client's POST to /api/v2/trigger comes back to
 * the same server, which queues the body. Each test polls the queues with a timeout instead of
 * sleeping for a fixed time.
 */
package com.netflix.logging.chukwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.netflix.eventbus.impl.EventBusProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The alert client against a loopback discovery service (which names the alert service's host)
 * and alert service, set by chukwaClient.discoveryUrlTemplate.
 */
public class CagClientTest {

    private HttpServer server;
    /**
     * Filled on the server's handler thread and polled on the test thread, hence a blocking queue.
     */
    private final LinkedBlockingQueue<String> triggers = new LinkedBlockingQueue<String>();
    /**
     * The root context catches every path that is not under /api/v2/trigger, so each discovery
     * request lands here.
     */
    private final LinkedBlockingQueue<String> lookups = new LinkedBlockingQueue<String>();

    /**
     * The declared length is the UTF-8 byte count, not the character count, so multi-byte text
     * would still match the body sent.
     */
    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port, which the next line reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String self = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                lookups.add(ex.getRequestURI().getPath());
                // hostName holds host:port, so the client sends its alert to this same server.
                reply(ex, 200, "<application><name>CORE_TOOLS</name><instance><hostName>" + self
                        + "</hostName></instance></application>");
            }
        });
        server.createContext("/api/v2/trigger", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                // The \A delimiter makes next() return the whole request body as one token.
                triggers.add(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                reply(ex, 200, "ok");
            }
        });
        server.start();
        // The three %s placeholders are filled with the region, the environment and the lowercased
        // app name, as the first test asserts.
        System.setProperty("chukwaClient.discoveryUrlTemplate", "http://" + self + "/%s/%s/discovery/v2/apps/%s");
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("chukwaClient.discoveryUrlTemplate");
    }

    @Test
    public void findsTheAlertServiceThroughDiscoveryAndPostsTheAlert() throws Exception {
        new CagClient("us-test-1", "test").sendAlert(CagAlert.newBuilder()
                .setIncidentKey("queue-down")
                .setSeverity("minor")
                .setSubject("NF_ERRORS queue down")
                .addDetail("threshold", "111")
                .build());
        assertEquals("/us-test-1/test/discovery/v2/apps/core_tools", lookups.poll(5, TimeUnit.SECONDS));
        String payload = triggers.poll(5, TimeUnit.SECONDS);
        assertTrue("no alert posted", payload != null);
        Map<String, Object> alert = JsonMapper.getInstance().readValue(payload, new TypeReference<Map<String, Object>>() {
        });
        assertEquals("queue-down", alert.get(CagAlert.INCIDENT_KEY));
        assertEquals("NF_ERRORS queue down", alert.get(CagAlert.SUBJECT_PROP_NAME));
        // Details are posted as a nested JSON object keyed by detail name.
        assertEquals("111", ((Map<?, ?>) alert.get(CagAlert.DETAILS_PROP_NAME)).get("threshold"));
    }

    @Test
    public void theLossMonitorForwardsAlertsPublishedOnTheEventBus() throws Exception {
        // Once start() has run, an alert published on the event bus reaches the trigger endpoint;
        // close() runs in finally even if the assertions fail.
        MessageLossMonitor monitor = new MessageLossMonitor(new CagClient("us-test-1", "test"));
        monitor.start();
        try {
            EventBusProvider.getEventBus().publish(CagAlert.newBuilder()
                    .setIncidentKey("chukwa-idle")
                    .setCluster("orders-main")
                    .setSubject("no events")
                    .build());
            String payload = triggers.poll(10, TimeUnit.SECONDS);
            assertTrue("no alert posted", payload != null);
            assertTrue(payload, payload.contains("chukwa-idle"));
        } finally {
            monitor.close();
        }
    }
}
