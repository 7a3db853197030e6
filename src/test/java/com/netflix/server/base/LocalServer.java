package com.netflix.server.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * A servlet container on 127.0.0.1 with a free port, for the tests, and a small HTTP client.
 */
public class LocalServer {

    static {
        // jaxb-impl 2.2's bytecode optimizer needs java.lang opened on JDK 9+; the reflective path works everywhere.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    /**
     * Sessions are enabled, and tests register their servlets and filters here before start.
     */
    public final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    private final Server server = new Server();
    private int port;

    public LocalServer start() throws Exception {
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getLocalPort after start gives the real one.
        connector.setPort(0);
        server.addConnector(connector);
        context.setContextPath("/");
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /**
     * The connection is kept so that tests can read response headers and the content type.
     */
    public static class Reply {
        public int status;
        public String body;
        public HttpURLConnection connection;
    }

    /**
     * Headers come as name, value pairs, and an unpaired trailing name is ignored. A null body
     * sends no request body at all.
     */
    public Reply call(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so the status is the one this server sent.
        connection.setInstanceFollowRedirects(false);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (null != body) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        Reply reply = new Reply();
        reply.connection = connection;
        reply.status = connection.getResponseCode();
        // At 400 and above the body is in the error stream, which may be null, in which case the
        // body is empty.
        InputStream in = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (null != in) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        reply.body = bytes.toString("UTF-8");
        return reply;
    }
}
