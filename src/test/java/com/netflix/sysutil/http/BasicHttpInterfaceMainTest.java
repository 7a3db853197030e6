/*
 * Starts `BasicHttpInterface.main` on a free port in its own thread and retries until it answers.
 * It then requests pages and checks status codes, a redirect, the sysinfo page and HTML-escaped
 * echoes of query parameters. Interrupting the thread stops the server, and the test polls until
 * connections are refused.
 */
package com.netflix.sysutil.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

public class BasicHttpInterfaceMainTest {

    /**
     * Redirects are not followed so the 301 and its Location header can be checked; the timeouts
     * keep an unresponsive server from stalling the test.
     */
    private static HttpURLConnection get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // For codes 400 and above `HttpURLConnection` throws from `getInputStream`, so the error
        // stream is read instead; it may be null when there is no body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        if (in == null) {
            return "";
        }
        // The \A delimiter matches only at the start of input, so `next()` returns the whole
        // stream as one token.
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Test
    public void mainServesItsPagesUntilStopped() throws Exception {
        // Binding port 0 lets the OS choose a free port, which is then released for the server to
        // take.
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        // main serves for two minutes: it runs in a thread and is interrupted from here.
        Thread main = new Thread(() -> BasicHttpInterface.main(new String[] {String.valueOf(port)}), "http-main");
        main.start();
        try {
            HttpURLConnection c = null;
            // Up to 50 tries 100 ms apart, about five seconds in all, because main starts
            // asynchronously and early connects are refused.
            for (int i = 0; i < 50; i++) {
                try {
                    c = get(port, "/index.html?color=red&n=%3Cb%3E");
                    c.getResponseCode();
                    break;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            // c is assigned before each connect attempt, so after 50 failures this call throws
            // again rather than meeting null.
            assertEquals(200, c.getResponseCode());
            String page = body(c);
            assertTrue(page, page.contains("<h2>This is a valid page.</h2>"));
            assertTrue(page, page.contains("<li>color<b>=</b>red</li>"));
            // The query value %3Cb%3E decodes to <b>, which the page must escape as &lt;b&gt;,
            // while the page's own <b>=</b> markup stays raw.
            assertTrue(page, page.contains("<li>n<b>=</b>&lt;b&gt;</li>"));

            assertEquals(200, get(port, "/http/index.html").getResponseCode());

            c = get(port, "/");
            assertEquals(301, c.getResponseCode());
            // The root path redirects permanently to the relative name index.html.
            assertEquals("index.html", c.getHeaderField("Location"));

            c = get(port, "/http/sysinfo");
            assertEquals(200, c.getResponseCode());
            assertTrue(body(c).contains("System information"));

            c = get(port, "/favicon.ico");
            assertEquals(200, c.getResponseCode());

            assertEquals(404, get(port, "/nothing.html").getResponseCode());
        } finally {
            // join is bounded at five seconds so a thread that ignores the interrupt cannot hang
            // the test.
            main.interrupt();
            main.join(5000);
        }
        // dispatch() closes the socket within about a second.
        for (int i = 0; i < 40; i++) {
            try {
                get(port, "/index.html").getResponseCode();
                Thread.sleep(100);
            } catch (IOException stopped) {
                // A refused connection means the server socket has closed, which is the expected
                // outcome.
                return;
            }
        }
        fail("server still answers after being stopped");
    }
}
