/*
 * Stand-in for the geo lookup service (IP address to location) on loopback, answering from a
 * GeoDatabase in the three forms the client library speaks:
 * - UDP: the binary query of GeoClientDaoUdpImpl (version 1, 12-byte header with the IPv4 address)
 *   and of AkaData (version 3, 8-byte header with the address text); the reply echoes the header,
 *   sets the error code (0 found, 1 default answer) and its length, and carries name=value records
 *   each ended by a NUL;
 * - TCP: one address per CRLF line, one line of tab-separated name=value pairs back;
 * - HTTP: GET /?ipaddress=IP, body name=value pairs joined by '&'.
 * Run (0 0 0: one free port for UDP and TCP): mvn -B -q exec:java -Dexec.mainClass=com.netflix.geoservice.GeoLookupServer
 *      -Dexec.args="udpPort tcpPort httpPort [ranges.csv]"   (0 = any free port)
 */
package com.netflix.geoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class GeoLookupServer implements Closeable {
    private final GeoDatabase db;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final HttpServer http;

    public GeoLookupServer(GeoDatabase db, int udpPort, int tcpPort, int httpPort) throws IOException {
        this.db = db;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(tcpPort, 50, loopback);
        // With both ports left to the system, UDP takes the TCP port number: the client reads one
        // port for both lookups.
        udp = new DatagramSocket(udpPort == 0 && tcpPort == 0 ? tcp.getLocalPort() : udpPort, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String ip = null;
                String query = exchange.getRequestURI().getRawQuery();
                for (String param : query == null ? new String[0] : query.split("&")) {
                    if (param.startsWith("ipaddress=")) {
                        ip = URLDecoder.decode(param.substring(10), "UTF-8");
                    }
                }
                byte[] body = GeoLookupServer.this.db.lookup(ip == null ? "" : ip, '&').getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(ip == null ? 400 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
        daemon("geo-udp", new Runnable() {
            @Override
            public void run() {
                serveUdp();
            }
        });
        daemon("geo-tcp", new Runnable() {
            @Override
            public void run() {
                acceptTcp();
            }
        });
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void serveUdp() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                byte[] reply = answerUdp(packet.getData(), packet.getLength());
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or one bad packet
            }
        }
    }

    /** The reply to one query; null for a query of no known version. */
    byte[] answerUdp(byte[] query, int len) {
        int headerLen;
        String ip;
        if (len == 12 && query[0] == 1) {
            headerLen = 12;
            ip = (query[8] & 0xFF) + "." + (query[9] & 0xFF) + "." + (query[10] & 0xFF) + "." + (query[11] & 0xFF);
        } else if (len > 8 && query[0] == 3) {
            headerLen = len + 1; // the address text and its NUL are echoed
            ip = new String(query, 8, len - 8, StandardCharsets.US_ASCII);
        } else {
            return null;
        }
        Map<String, String> record = db.lookup(ip);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, Math.min(len, headerLen));
        if (headerLen > len) {
            out.write(0);
        }
        for (Map.Entry<String, String> e : record.entrySet()) {
            byte[] r = (e.getKey() + "=" + e.getValue()).getBytes(StandardCharsets.US_ASCII);
            out.write(r, 0, r.length);
            out.write(0);
        }
        byte[] reply = out.toByteArray();
        reply[4] = (byte) (reply.length >>> 8);
        reply[5] = (byte) reply.length;
        reply[6] = (byte) (db.isDefaultAnswer(record) ? 1 : 0);
        return reply;
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                daemon("geo-tcp-conn", new Runnable() {
                    @Override
                    public void run() {
                        serveTcp(s);
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveTcp(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                out.write((db.lookup(line.trim(), '\t') + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        GeoDatabase db = args.length > 3 ? new GeoDatabase(args[3]) : new GeoDatabase();
        GeoLookupServer server = new GeoLookupServer(db, Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]));
        System.out.println("geo lookup on 127.0.0.1: udp " + server.getUdpPort() + ", tcp " + server.getTcpPort()
                + ", http " + server.getHttpPort());
        Thread.currentThread().join();
    }
}
