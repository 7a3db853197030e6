/*
 * Starts a loopback HTTP server that records each request as "METHOD path body" in a shared queue
 * and answers every request with the same short body. It points the tracker's record and trace
 * addresses at that server, then checks that one tracked event produces one PUT to each path and
 * that the tracker counts one success for each. The server and the queue are static: start must
 * run before the test and stop after it. The platform library is started between them so that the
 * events the tracker logs about its own reports have a logger.
 */
package com.netflix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.config.ConfigurationManager;
import com.netflix.library.NFLibraryManager;
import com.netflix.logging.util.AnnotatableLoggingEvent;
import com.netflix.platform.core.PlatformManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The event tracker reports sampled events and sends traced ones to a loopback tracking
 * service; its addresses are the settings netflix.logging.event.{tracking,trace}.uri.
 */
public class LogEventTrackerTest {

    private static HttpServer server;
    /**
     * A blocking queue, because the server's handler thread adds to it while the test thread waits
     * on it with a timeout.
     */
    private static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back for the base
        // address below; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/REST/v1/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                // The "\A" delimiter makes next() return the whole body as one token. An empty
                // body has no token, so the hasNext guard yields "", which gives an entry such as
                // "PUT /REST/v1/record ".
                Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                received.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + (s.hasNext() ? s.next() : ""));
                byte[] id = "record-1".getBytes("UTF-8");
                // The declared length is the byte count of the reply, so the client reads exactly
                // those bytes and the exchange then ends.
                ex.sendResponseHeaders(200, id.length);
                OutputStream out = ex.getResponseBody();
                out.write(id);
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ConfigurationManager.getConfigInstance().setProperty("chukwatrackerclient.niws.client.InitializeNFLoadBalancer", "false");
        ConfigurationManager.getConfigInstance().setProperty("netflix.logging.event.tracking.uri", base + "/REST/v1/record");
        ConfigurationManager.getConfigInstance().setProperty("netflix.logging.event.trace.uri", base + "/REST/v1/traceable");
        // A tracking percent of 100 is what lets the test expect this single event to be reported
        // rather than sampled out.
        ConfigurationManager.getConfigInstance().setProperty("netflix.logging.event.tracking.percent", "100");
        // the tracker logs each record it reports as an event of its own: the platform logs events
        Properties platform = new Properties();
        platform.setProperty("LOGGING.namespace", "test");
        NFLibraryManager.initLibrary(PlatformManager.class, platform, true, false);
    }

    @AfterClass
    public static void stop() throws Exception {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
        NFLibraryManager.shutdownLibrary(PlatformManager.class);
        // the platform logger shut log4j down; leave a logger with nothing to stop
        LogManager.registerLogger(new DummyLogger(new Properties()));
    }

    @Test
    public void reportsASampledEventAndSendsATracedOne() throws Exception {
        LogEventTracker tracker = LogEventTracker.getDefaultTracker();
        tracker.track(new AnnotatableLoggingEvent("com.example.PlaybackEvent", "PLAYBACK_LOG",
                Collections.singletonMap("MOVIE_ID", "70001"), "nflogger.logEvent", true));

        // Each poll waits up to 10 s. The two requests may arrive in either order, so the next
        // lines pick each one by its path prefix.
        String first = received.poll(10, TimeUnit.SECONDS);
        String second = received.poll(10, TimeUnit.SECONDS);
        assertTrue(first + " / " + second, first != null && second != null);
        String record = first.startsWith("PUT /REST/v1/record") ? first : second;
        String traced = first.startsWith("PUT /REST/v1/traceable") ? first : second;
        assertTrue(record, record.startsWith("PUT /REST/v1/record") && record.contains("PLAYBACK_LOG"));
        assertTrue(traced, traced.startsWith("PUT /REST/v1/traceable") && traced.contains("70001"));
        // The success counters can lag behind the HTTP replies, so this waits up to 5 s, in 20 ms
        // steps, until one event is processed before reading them.
        long deadline = System.currentTimeMillis() + 5000;
        while (tracker.getProcessedEventCount() < 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, tracker.getRecordSuccessCount());
        assertEquals(1, tracker.getTraceSuccessCount());
    }
}
