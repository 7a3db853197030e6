/*
 * Stand-in for the event service the chronos client posts to, on loopback: POST /api/v1/event
 * keeps the event text (in arrival order) and answers 200 with its sequence number; GET lists the
 * events kept, one per line.
 * Run: mvn -B -q exec:java -Dexec.mainClass=com.netflix.chronosservice.EventService -Dexec.args="port"
 */
package com.netflix.chronosservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Posts and listings share events under its lock. The id is the count after adding, so the first
 * event gets 1, and any method other than POST lists.
 */
public class EventService implements Closeable {
    private final HttpServer http;
    private final List<String> events = new ArrayList<String>();

    public EventService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api/v1/event", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                synchronized (events) {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        events.add(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
                        answer = "{\"id\":" + events.size() + "}";
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (String e : events) {
                            sb.append(e).append('\n');
                        }
                        answer = sb.toString();
                    }
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        EventService service = new EventService(Integer.parseInt(args[0]));
        System.out.println("event service on 127.0.0.1:" + service.getPort());
        Thread.currentThread().join();
    }
}
