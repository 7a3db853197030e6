/*
 * Each test that needs a server starts one on loopback with TestResource and, in finally, shuts
 * the named client down and stops the server. The factory caches clients by name, so the same name
 * yields the same instance until shutdownNFHttpClient drops it. Response simulation is driven by
 * two properties under the client name, cleared afterward so they don't reach later clients with
 * that name.
 */
package com.netflix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

import com.netflix.config.NetflixConfiguration;
import com.netflix.config.DynamicIntProperty;
import com.netflix.niws.LoopbackServer;
import com.netflix.niws.client.TestResource;

/**
 * Named HttpClient 3 clients: one per name, calls on loopback, idle connections closed by the
 * cleaner, shut down by name; the retry handler's rule.
 */
public class NFHttpClientTest {

    @Test
    public void namedClientCallsAndCleansIdleConnections() throws Exception {
        LoopbackServer server = new LoopbackServer(TestResource.class);
        try {
            NFHttpClient client = NFHttpClientFactory.getNamedNFHttpClient("hc3test");
            assertSame(client, NFHttpClientFactory.getNamedNFHttpClient("hc3test"));
            // Cleaner runs every 100 ms and evicts connections idle longer than 50 ms;
            // initConnectionCleanerTask comes after the settings so the task starts with them.
            client.getConnPoolCleaner().setEnableConnectionPoolCleanerTask(true);
            client.getConnPoolCleaner().setConnectionCleanerRepeatInterval(100);
            client.setConnIdleEvictTimeMilliSeconds(new DynamicIntProperty("hc3test.nfhttpclient.connIdleEvictTimeMilliSeconds", 50));
            client.initConnectionCleanerTask();

            GetMethod get = new GetMethod(server.getBaseUrl() + "/hello");
            assertEquals(200, client.executeMethod(get));
            assertEquals("hello", get.getResponseBodyAsString());
            // Releasing returns the connection to the pool, which is why exactly one pooled
            // connection is counted next.
            get.releaseConnection();
            MultiThreadedHttpConnectionManager pool = (MultiThreadedHttpConnectionManager) client.getHttpConnectionManager();
            assertEquals(1, pool.getConnectionsInPool());
            // 500 ms spans several 100 ms cleaner runs past the 50 ms idle limit, so the idle
            // connection should be closed by then.
            Thread.sleep(500);
            assertEquals(0, pool.getConnectionsInPool());

            // Shutdown removes the name, so the next lookup builds a new instance; the repeat in
            // finally covers a failure before this line.
            NFHttpClientFactory.shutdownNFHttpClient("hc3test");
            assertNotSame(client, NFHttpClientFactory.getNamedNFHttpClient("hc3test"));
        } finally {
            NFHttpClientFactory.shutdownNFHttpClient("hc3test");
            server.stop();
        }
    }

    @Test
    public void simulatedResponseCode() throws Exception {
        LoopbackServer server = new LoopbackServer(TestResource.class);
        try {
            // The value pairs a method and URL pattern with the status to return, so it matches
            // only GET requests ending in /hello.
            NetflixConfiguration.getConfigInstance().setProperty("hc3sim.nfhttp.client.sim.uri.response.code", "GET .*/hello, 418");
            NetflixConfiguration.getConfigInstance().setProperty("hc3sim.nfhttp.client.sim.uri.response.code.percent", "100");
            NFHttpClient client = NFHttpClientFactory.getNamedNFHttpClient("hc3sim");
            // a rule at 100 percent still skips one draw in 101
            int status = 0;
            // Stops at the first 418 or after five tries.
            for (int i = 0; i < 5 && status != 418; i++) {
                GetMethod get = new GetMethod(server.getBaseUrl() + "/hello");
                status = client.executeMethod(get);
                get.releaseConnection();
            }
            assertEquals(418, status);
            // This path does not match the hello pattern, so the real server's status comes back.
            GetMethod other = new GetMethod(server.getBaseUrl() + "/status/204");
            assertEquals(204, client.executeMethod(other));
            other.releaseConnection();
        } finally {
            NetflixConfiguration.getConfigInstance().clearProperty("hc3sim.nfhttp.client.sim.uri.response.code");
            NetflixConfiguration.getConfigInstance().clearProperty("hc3sim.nfhttp.client.sim.uri.response.code.percent");
            NFHttpClientFactory.shutdownNFHttpClient("hc3sim");
            server.stop();
        }
    }

    @Test
    public void retryHandlerStopsAtItsCount() {
        // With a count of 2 here, the same NoHttpResponseException is retried on execution 2 and
        // refused on execution 3.
        NFHttpMethodRetryHandler handler = new NFHttpMethodRetryHandler("hc3test", 2, false, 1);
        GetMethod get = new GetMethod("http://127.0.0.1/");
        assertTrue(handler.retryMethod(get, new NoHttpResponseException(), 2));
        assertFalse(handler.retryMethod(get, new NoHttpResponseException(), 3));
    }
}
