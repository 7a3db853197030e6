/*
 * Extends Apache HttpClient 3 with a per-client connection pool and a cleaner that periodically
 * closes connections idle longer than the evict time. Every executeMethod call goes to
 * NFHttpClientSimulationAspect, which gets a command wrapping the real request plus the action
 * chosen for this client's name and method. The cleaner does not run until
 * initConnectionCleanerTask is called. shutdown stops the cleaner before closing the pool.
 */
package com.netflix.http;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

import com.netflix.config.DynamicIntProperty;

/**
 * An Apache HttpClient 3 with its own pool of connections, whose idle connections a cleaner
 * closes after the idle evict time. Each call goes through the fault simulation set for its name
 * (properties "&lt;name&gt;.nfhttp.client.sim.*", see NFHttpClientSimulationAspect).
 */
public class NFHttpClient extends HttpClient {

    private final String name;
    private final MultiThreadedHttpConnectionManager connectionManager;
    private final ConnectionPoolCleaner connPoolCleaner;
    private volatile DynamicIntProperty connIdleEvictTimeMilliSeconds;

    NFHttpClient(String name) {
        this(name, new MultiThreadedHttpConnectionManager());
    }

    NFHttpClient(String host, int port) {
        this(host + ":" + port);
        // The name is host:port, the same key NFHttpClientFactory uses, and the host configuration
        // sets the default target for requests that carry no host.
        getHostConfiguration().setHost(host, port);
    }

    private NFHttpClient(String name, MultiThreadedHttpConnectionManager connectionManager) {
        super(connectionManager);
        this.name = name;
        this.connectionManager = connectionManager;
        this.connPoolCleaner = new ConnectionPoolCleaner(name, new Runnable() {
            @Override
            public void run() {
                // The evict time is read on each run, so a changed property applies from the next
                // cleaning pass.
                NFHttpClient.this.connectionManager.closeIdleConnections(getConnIdleEvictTimeMilliSeconds());
            }
        });
    }

    public String getName() {
        return name;
    }

    HttpClient getApacheHttpClient() {
        return this;
    }

    @Override
    public int executeMethod(final HostConfiguration hostconfig, final HttpMethod method, final HttpState state)
            throws IOException, HttpException {
        // A method without a URI passes null to the simulation.
        String uri = method.getURI() == null ? null : method.getURI().toString();
        return NFHttpClientSimulationAspect.handleAction(new NFHttpClientSimulationAspect.INormalExecutionCommand() {
            @Override
            public int execute() throws IOException, HttpException {
                return NFHttpClient.super.executeMethod(hostconfig, method, state);
            }

            @Override
            public String getVerb() {
                return method.getName();
            }
        }, NFHttpClientSimulationAspect.getAction(name, method), uri);
    }

    public ConnectionPoolCleaner getConnPoolCleaner() {
        return connPoolCleaner;
    }

    public void setConnIdleEvictTimeMilliSeconds(DynamicIntProperty connIdleEvictTimeMilliSeconds) {
        this.connIdleEvictTimeMilliSeconds = connIdleEvictTimeMilliSeconds;
    }

    public int getConnIdleEvictTimeMilliSeconds() {
        // The volatile field is read once so the null check and get() use the same property; with
        // no property the default idle time applies.
        DynamicIntProperty p = connIdleEvictTimeMilliSeconds;
        return p == null ? NFHttpClientConstants.DEFAULT_CONNECTIONIDLE_TIME_IN_MSECS : p.get();
    }

    public void initConnectionCleanerTask() {
        connPoolCleaner.initTask();
    }

    void shutdown() {
        // The cleaner stops first, so no new cleaning pass starts after the pool is shut down.
        connPoolCleaner.shutdown();
        connectionManager.shutdown();
    }
}
