// Stand-in for the outside HTTP client library's factory of Apache HttpClient 4 clients: one
// NFHttpClient per client name and one per host and port.
package com.netflix.http4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.params.ClientPNames;

public class NFHttpClientFactory {

    private static final Map<String, NFHttpClient> clients = new ConcurrentHashMap<String, NFHttpClient>();

    public static synchronized NFHttpClient getNamedNFHttpClient(String name) {
        NFHttpClient client = clients.get(name);
        if (client == null) {
            client = new NFHttpClient(name);
            clients.put(name, client);
        }
        return client;
    }

    @SuppressWarnings("deprecation")
    public static synchronized NFHttpClient getNFHttpClient(String host, int port) {
        String name = host + ":" + port;
        NFHttpClient client = clients.get(name);
        if (client == null) {
            client = new NFHttpClient(name);
            client.getParams().setParameter(ClientPNames.DEFAULT_HOST, new HttpHost(host, port));
            clients.put(name, client);
        }
        return client;
    }

    public static synchronized void shutdownNFHttpClient(String name) {
        NFHttpClient client = clients.remove(name);
        if (client != null) {
            client.shutdown();
        }
    }
}
