/*
 * Runs the UDP and HTTP geo lookup clients against one loopback GeoLookupServer whose database
 * adds an IPv6 range for JP. start builds that server once and writes its UDP port, a read timeout
 * and its HTTP URL into the shared configuration singleton, which the DAOs then use. Each test
 * looks an address up and checks the country and attributes, or uses expect to check the error
 * code thrown. Two tests point the configuration at a local failing endpoint and restore it in
 * finally, because every later test reads the same singleton.
 */
package com.netflix.geoclient.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoservice.GeoDatabase;
import com.netflix.geoservice.GeoLookupServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The native (UDP, IPv4 and IPv6) and SaaS (HTTP) lookups against the loopback lookup service.
 */
public class GeoLookupDaoTest {
    /**
     * Shared by every test; created once in start and closed once in stop.
     */
    private static GeoLookupServer server;

    @BeforeClass
    public static void start() throws Exception {
        GeoDatabase db = new GeoDatabase();
        db.addRange("2001:db8::", "2001:db8::ffff", "JP");
        // The ports the server ends up on are read back through getUdpPort and getHttpPort rather
        // than fixed here.
        server = new GeoLookupServer(db, 0, 0, 0);
        NetflixConfiguration.getConfigInstance().setProperty("netflix.geoclient.edgescape.port", server.getUdpPort());
        NetflixConfiguration.getConfigInstance().setProperty("netflix.geoclient.edgescape.max_read_timeout", 3000);
        NetflixConfiguration.getConfigInstance().setProperty("netflix.geoclient.edgesuite.url",
                "http://127.0.0.1:" + server.getHttpPort() + "/");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Each call builds a fresh UDP DAO aimed at the loopback address; its port comes from the
     * configuration set in start.
     */
    private static GeoClientDaoUdpImpl udpDao() throws Exception {
        return new GeoClientDaoUdpImpl(InetAddress.getByName("127.0.0.1"));
    }

    @Test
    public void nativeLookupOfIpv4AndIpv6() throws Exception {
        GeoData au = udpDao().get("1.0.0.1");
        assertEquals("AU", au.getCountry().getId());
        assertEquals("SYDNEY", au.getAttributeMap().get(GeoData.ATTR_CITY));
        assertEquals(36000000, au.getGMTOffset());
        assertEquals("ipv4", au.getAttributeMap().get("nf_ip_type"));

        // This address lies inside the 2001:db8:: range added in start, so JP comes from that
        // range.
        GeoData jp = udpDao().get("2001:db8::1");
        assertEquals("JP", jp.getCountry().getId());
        assertEquals("ipv6", jp.getAttributeMap().get("nf_ip_type"));

        // 6to4 carries 1.0.0.1 and is asked as IPv4
        GeoData tunnelled = udpDao().get("2002:100:1::");
        assertEquals("AU", tunnelled.getCountry().getId());
        assertEquals("ipv6-6to4", tunnelled.getAttributeMap().get("nf_ip_type"));
    }

    @Test
    public void saasLookup() throws Exception {
        GeoData ca = GeoClientDaoSaaSImpl.getInstance().get("8.7.65.1");
        assertEquals("CA", ca.getCountry().getId());
        assertEquals("L4T", ca.getZip());
    }

    @Test
    public void defaultAnswerIsAnError() throws Exception {
        // Both transports must turn the server's default answer for this address into the same
        // DEFAULT_ANSWER error rather than return data.
        expect(GeoClientError.DEFAULT_ANSWER, udpDao(), "203.0.113.9");
        expect(GeoClientError.DEFAULT_ANSWER, GeoClientDaoSaaSImpl.getInstance(), "203.0.113.9");
    }

    @Test
    public void errorStatusIsAnError() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body reads like a normal answer, so the GENERIC error this test expects can
                // only come from the 500 status.
                byte[] body = "country_code=US&city=ERROR".getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(500, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        failing.start();
        // The SaaS DAO is a singleton, so this test depends on it reading the URL at lookup time
        // rather than when it was created.
        NetflixConfiguration.getConfigInstance().setProperty("netflix.geoclient.edgesuite.url",
                "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        try {
            expect(GeoClientError.GENERIC, GeoClientDaoSaaSImpl.getInstance(), "8.7.65.1");
        } finally {
            // Restores the loopback server's URL whatever the outcome, because JUnit fixes no test
            // order and later tests expect real answers.
            NetflixConfiguration.getConfigInstance().setProperty("netflix.geoclient.edgesuite.url",
                    "http://127.0.0.1:" + server.getHttpPort() + "/");
            failing.stop(0);
        }
    }

    @Test
    public void replyOfAnotherQueryIsCorruption() throws Exception {
        final DatagramSocket liar = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    DatagramPacket q = new DatagramPacket(new byte[1024], 1024);
                    liar.receive(q);
                    // The leading zeros leave room for the query's first HEADER_SZ bytes, copied
                    // in below so the reply echoes the query's header; twelve zeros,
                    // country_code=US and the closing NUL make 28 bytes.
                    byte[] reply = "000000000000country_code=US\0".getBytes("US-ASCII");
                    System.arraycopy(q.getData(), 0, reply, 0, GeoClientDaoUdpImpl.HEADER_SZ);
                    reply[3]++; // another query number
                    // Bytes 4 to 6 become 0, the reply length and 0; for this reply byte 5 holds
                    // 28.
                    reply[4] = 0;
                    reply[5] = (byte) reply.length;
                    reply[6] = 0;
                    // Sent back to the address and port the query came from, which is the DAO's
                    // own socket.
                    liar.send(new DatagramPacket(reply, reply.length, q.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        };
        t.start();
        // Kept so the finally block can point the UDP DAOs back at the loopback server.
        int port = NetflixConfiguration.getConfigInstance().getInt("netflix.geoclient.edgescape.port");
        NetflixConfiguration.getConfigInstance().setProperty("netflix.geoclient.edgescape.port", liar.getLocalPort());
        try {
            expect(GeoClientError.CORRUPTION_IN_RESPONSE, udpDao(), "1.0.0.1");
        } finally {
            NetflixConfiguration.getConfigInstance().setProperty("netflix.geoclient.edgescape.port", port);
            // Closing the socket also ends the responder thread if no query ever arrived, since
            // the blocked receive then throws.
            liar.close();
        }
    }

    /**
     * fail throws an AssertionError, not a GeoClientException, so a lookup that returns normally
     * is not caught here and fails the test; a GeoClientException with any other code fails the
     * assertEquals.
     */
    private static void expect(GeoClientError error, GeoClientDao dao, String ip) {
        try {
            dao.get(ip);
            fail("no error for " + ip);
        } catch (GeoClientException e) {
            assertEquals(error.getId(), e.getErrorCode());
        }
    }
}
