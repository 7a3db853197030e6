/*
 * Warms servers by issuing GETs through one shared HttpClient, within a per-server retry count, a
 * total time budget and a target share of the list. The IClientConfig constructor reads each limit
 * from the client's properties and falls back to the field defaults; the other constructors take
 * the limits directly. primeConnections walks the servers in list order and stops once enough are
 * primed or the deadline passes.
 */
package com.netflix.client;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a connection to each server of a load balancer before the first real request, so that
 * the first requests do not pay the connect time. A server counts as primed when a GET of the
 * prime URI gets any HTTP answer.
 */
public class PrimeConnections {

    private static final Logger logger = LoggerFactory.getLogger(PrimeConnections.class);

    private final String name;
    /**
     * Counts retries after the first attempt, so a server gets up to maxRetries + 1 tries; for
     * example, 9 gives 10.
     */
    private int maxRetries = 9;
    private long maxTotalTimeToPrimeConnections = 30 * 1000;
    private String primeConnectionsURI = "/";
    private float primeRatio = 1.0f;

    public PrimeConnections(String name, IClientConfig niwsClientConfig) {
        this.name = name;
        maxRetries = Integer.parseInt(String.valueOf(niwsClientConfig.getProperty(NiwsClientConfigKey.MaxRetriesPerServerPrimeConnection, maxRetries)));
        maxTotalTimeToPrimeConnections = Long.parseLong(String.valueOf(niwsClientConfig.getProperty(NiwsClientConfigKey.MaxTotalTimeToPrimeConnections, maxTotalTimeToPrimeConnections)));
        primeConnectionsURI = String.valueOf(niwsClientConfig.getProperty(NiwsClientConfigKey.PrimeConnectionsURI, primeConnectionsURI));
        primeRatio = Float.parseFloat(String.valueOf(niwsClientConfig.getProperty(NiwsClientConfigKey.MinPrimeConnectionsRatio, primeRatio)));
    }

    public PrimeConnections(String name, int maxRetries, long maxTotalTimeToPrimeConnections, String primeConnectionsURI) {
        this(name, maxRetries, maxTotalTimeToPrimeConnections, primeConnectionsURI, 1.0f);
    }

    public PrimeConnections(String name, int maxRetries, long maxTotalTimeToPrimeConnections, String primeConnectionsURI, float primeRatio) {
        this.name = name;
        this.maxRetries = maxRetries;
        this.maxTotalTimeToPrimeConnections = maxTotalTimeToPrimeConnections;
        this.primeConnectionsURI = primeConnectionsURI;
        this.primeRatio = primeRatio;
    }

    /**
     * Primes the servers one after another until the wanted ratio is primed or the total time
     * is used up. Returns the number of servers primed.
     */
    public int primeConnections(List<Server> servers) {
        if (servers == null || servers.isEmpty()) {
            return 0;
        }
        long deadline = System.currentTimeMillis() + maxTotalTimeToPrimeConnections;
        // Rounded up, so any positive ratio asks for at least one server: 5 servers at 0.5 gives
        // ceil(2.5) = 3.
        int wanted = (int) Math.ceil(servers.size() * primeRatio);
        int primed = 0;
        HttpClient httpClient = new HttpClient();
        for (Server server : servers) {
            // The deadline is checked only between attempts, so a single slow connect can run past
            // it.
            if (primed >= wanted || System.currentTimeMillis() > deadline) {
                break;
            }
            // Retries follow one another at once, with no pause between attempts.
            for (int attempt = 0; attempt <= maxRetries && System.currentTimeMillis() <= deadline; attempt++) {
                if (connect(httpClient, server)) {
                    primed++;
                    break;
                }
            }
        }
        logger.info("Primed " + primed + " of " + servers.size() + " connections for " + name);
        return primed;
    }

    private boolean connect(HttpClient httpClient, Server server) {
        // A URI without a leading slash gets one, so "ping" becomes "/ping" and the URL stays well
        // formed.
        String uri = primeConnectionsURI.startsWith("/") ? primeConnectionsURI : "/" + primeConnectionsURI;
        GetMethod get = new GetMethod("http://" + server.getHostPort() + uri);
        try {
            // Any status code, 4xx and 5xx included, returns normally and counts as primed; only
            // an exception, such as a refused connection, counts as a failed attempt.
            httpClient.executeMethod(get);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success and on failure alike, so the connection is released before the next
            // attempt or server.
            get.releaseConnection();
        }
    }
}
