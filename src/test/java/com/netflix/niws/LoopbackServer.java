package com.netflix.niws;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the given JAX-RS resource and provider classes on 127.0.0.1 at a free port.
 */
public class LoopbackServer {

    static {
        // the JAXB runtime of Jersey 1 cannot inject its optimized accessors on Java 17
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    private final HttpServer server;

    public LoopbackServer(Class<?>... classes) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, new DefaultResourceConfig(classes)));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
