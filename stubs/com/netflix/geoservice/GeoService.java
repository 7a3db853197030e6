/*
 * Stand-in for the geo service (the REST service behind discovery app "geo") on loopback: keeps the
 * country metadata and the geo overrides in memory and serves them at GET /REST/v1/countries and
 * GET /REST/v1/overrides, written by the payload converter the client reads them with (JSON when
 * the request accepts application/json, else XML).
 * Run: mvn -B -q exec:java -Dexec.mainClass=com.netflix.geoservice.GeoService
 *      -Dexec.args="port [countries.xml [overrides.xml]]"   (files in the XML form it serves)
 */
package com.netflix.geoservice;

import com.netflix.geoclient.dao.GeoCountryMetadata;
import com.netflix.geoclient.dao.GeoCountryMetadataResponse;
import com.netflix.geoclient.dao.GeoOverride;
import com.netflix.geoclient.dao.GeoOverrideResponse;
import com.netflix.niws.IPayload;
import com.netflix.niws.XStreamPayloadConverter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

public class GeoService implements Closeable {
    private final XStreamPayloadConverter converter = new XStreamPayloadConverter();
    private final HttpServer http;
    private volatile List<GeoCountryMetadata> countries = new ArrayList<GeoCountryMetadata>();
    private volatile List<GeoOverride> overrides = new ArrayList<GeoOverride>();

    public GeoService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/REST/v1/countries", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GeoCountryMetadataResponse response = new GeoCountryMetadataResponse();
                response.setCountries(new ArrayList<GeoCountryMetadata>(countries));
                send(exchange, response);
            }
        });
        http.createContext("/REST/v1/overrides", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GeoOverrideResponse response = new GeoOverrideResponse();
                response.setOverrides(new ArrayList<GeoOverride>(overrides));
                send(exchange, response);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void setCountries(List<GeoCountryMetadata> countries) {
        this.countries = countries;
    }

    public void setOverrides(List<GeoOverride> overrides) {
        this.overrides = overrides;
    }

    private void send(HttpExchange exchange, Object payload) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        String type = accept != null && accept.contains(MediaType.APPLICATION_JSON) ? MediaType.APPLICATION_JSON
                : MediaType.APPLICATION_XML;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 200;
        try {
            converter.write(payload, body, type);
        } catch (RuntimeException e) {
            // e.g. an override without a required field
            status = 500;
            body.reset();
            body.write(String.valueOf(e).getBytes("UTF-8"));
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.size());
        OutputStream out = exchange.getResponseBody();
        body.writeTo(out);
        out.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T readXml(String file, Class<T> type) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return (T) new XStreamPayloadConverter().read(in, (Class<IPayload>) (Class<?>) type, MediaType.APPLICATION_XML);
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        GeoService service = new GeoService(Integer.parseInt(args[0]));
        if (args.length > 1) {
            service.setCountries(readXml(args[1], GeoCountryMetadataResponse.class).getCountries());
        }
        if (args.length > 2) {
            service.setOverrides(readXml(args[2], GeoOverrideResponse.class).getOverrides());
        }
        System.out.println("geo service on 127.0.0.1:" + service.getPort());
        Thread.currentThread().join();
    }
}
