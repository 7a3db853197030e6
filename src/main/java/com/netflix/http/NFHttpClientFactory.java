/*
 * Caches NFHttpClient instances in one map keyed by name. Each client is created on first request
 * under the class lock, so concurrent callers share one instance. shutdownNFHttpClient removes and
 * closes a client, and the next request for that name builds a fresh one.
 */
package com.netflix.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one NFHttpClient per client name, and one per host and port.
 */
public class NFHttpClientFactory {

    private static final Map<String, NFHttpClient> namedClients = new ConcurrentHashMap<String, NFHttpClient>();

    public static NFHttpClient getNamedNFHttpClient(String name) {
        return getNamedNFHttpClient(name, true);
    }

    public static synchronized NFHttpClient getNamedNFHttpClient(String name, boolean registerMonitor) {
        NFHttpClient client = namedClients.get(name);
        if (client == null) {
            client = new NFHttpClient(name);
            namedClients.put(name, client);
        }
        return client;
    }

    public static synchronized NFHttpClient getNFHttpClient(String host, int port) {
        // Both lookups share the map, so getNamedNFHttpClient("a:80") and getNFHttpClient("a", 80)
        // return the same client, and only a client created by this method has its host set.
        String name = host + ":" + port;
        NFHttpClient client = namedClients.get(name);
        if (client == null) {
            client = new NFHttpClient(host, port);
            namedClients.put(name, client);
        }
        return client;
    }

    public static synchronized void shutdownNFHttpClient(String name) {
        NFHttpClient client = namedClients.remove(name);
        if (client != null) {
            client.shutdown();
        }
    }
}
