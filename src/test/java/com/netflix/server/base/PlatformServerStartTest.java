/*
 * Starts the whole web application from its descriptor in Jetty on a free loopback port, then
 * calls it over HTTP. The tests cover the health check, status and property pages, and the live
 * event stream from subscribe to teardown. They also cover diagnostic data for a failed request
 * and the request counters. All tests share the one server and the static event bus, which the
 * test reads directly.
 */
package com.netflix.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.eventbus.impl.EventBusProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web application from its descriptor (web.xml, or the one the build's execution names
 * in web.descriptor) in a servlet container and calls it over loopback.
 */
public class PlatformServerStartTest {
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the web application starts, so its JAXB classes see it (the reason is given
        // in LocalServer).
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // The web.descriptor system property overrides the default descriptor path.
        app.setDescriptor(System.getProperty("web.descriptor", "src/main/webapp/WEB-INF/web.xml"));
        // Parent-first loading makes the application use the test classpath's classes, so
        // EventBusProvider here and in the application share one event bus.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Asserts the status first, then reads the whole body: the input stream below 400, the error
     * stream otherwise, and an absent error stream as empty. The \A delimiter makes the whole
     * stream one token, and an empty stream yields "".
     */
    private static String get(String path, int expectedStatus) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        assertEquals(path, expectedStatus, connection.getResponseCode());
        InputStream in = expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
        Scanner body = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        return body.hasNext() ? body.next() : "";
    }

    @Test
    public void serverStartsAndServesItsPages() throws Exception {
        get("/healthcheck", 200);
        String status = get("/status", 200);
        assertTrue(status, status.contains("<h1>platform</h1>") && status.contains("/status?props"));
        assertTrue(get("/eventbus/config/cluster/enabled", 200).contains("\"enabled\""));
        assertTrue(get("/baseserver/props/netflix.appinfo.name", 200).contains("platform"));
        assertTrue(get("/baseserver/props", 200).contains("<h1>Properties</h1>"));
    }

    public static class Order {
        public String country = "BR";
    }

    @Test(timeout = 30000)
    public void liveEventsStreamUntilTheClientLeaves() throws Exception {
        // Opening the input stream sends the request, and the resource then subscribes to Order
        // events.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/eventbus/live?eventType=" + Order.class.getName()).openConnection();
        connection.setReadTimeout(3000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        // Waits for the subscription, because an event published before it would not reach the
        // stream.
        while (EventBusProvider.getEventBus().getAllSubscribersForAnEvent(Order.class).isEmpty()) {
            Thread.sleep(10);
        }
        EventBusProvider.getEventBus().publish(new Order());
        String line = reader.readLine();
        // Skips other lines until the first data line. readLine returns null at the end, and the
        // read timeout bounds each wait.
        while (line != null && !line.startsWith("data:")) {
            line = reader.readLine();
        }
        // Order is written as JSON holding its one field.
        assertEquals("data: {\"country\":\"BR\"}", line);
        connection.disconnect();
        // The stream's writes fail once the client is gone, which ends the request and its subscriber.
        while (Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("LiveEventsResource")) {
            // Keeps publishing so the stream keeps writing, until no thread's stack trace mentions
            // the resource. The test timeout bounds the wait.
            EventBusProvider.getEventBus().publish(new Order());
            Thread.sleep(100);
        }
        // Once the request has ended, no subscriber for Order remains.
        assertTrue(EventBusProvider.getEventBus().getAllSubscribersForAnEvent(Order.class).isEmpty());
    }

    @Test
    public void diagnosticDataRecordsAFailedRequest() throws Exception {
        get("/nosuch", 500);
        // The unmapped path answers 500, and the failed request then shows under the " no name"
        // category with its full URL and its headers.
        String diagnostic = get("/status?diagnostic", 200);
        assertTrue(diagnostic, diagnostic.contains("<td> no name</td>") && diagnostic.contains("<td>request URL</td><td>" + base + "/nosuch</td>")
                && diagnostic.contains("<td>request headers</td>"));
    }

    @Test
    public void statusCountsRequests() throws Exception {
        get("/healthcheck", 200);
        // The preceding request makes sure the filter's IPv4 request counter has counted at least
        // one call over 127.0.0.1.
        assertTrue(get("/status?counters", 200).contains("NFFilter:IPv4_request"));
    }
}
