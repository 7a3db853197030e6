/*
 * Calls a Jersey test resource on loopback through clients that RestClientFactory registers by
 * name from properties. The clients are niwstest (no retries, 700 ms read timeout, ETag response
 * cache), niwsthrottled (two requests per window) and niws4 (HttpClient 4). The tests share the
 * registered clients and the resource's counters. Later tests therefore reuse a client through the
 * get-or-register helper and measure counters as differences.
 */
package com.netflix.niws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.config.ConfigurationManager;
import com.netflix.niws.LoopbackServer;
import com.netflix.niws.client.NIWSClientException.ErrorType;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;

/**
 * Named clients made from properties by RestClientFactory call a Jersey service on loopback.
 */
public class RestClientTest {

    private static LoopbackServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new LoopbackServer(TestResource.class);
        base = server.getBaseUrl();
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // Both clients run without load balancers, so every call uses a full URL. Retries are off,
        // so each timeout or error surfaces on the first attempt.
        for (String name : new String[] {"niwstest", "niws4"}) {
            config.setProperty(name + ".niws.client.MaxAutoRetries", "0");
            config.setProperty(name + ".niws.client.MaxAutoRetriesNextServer", "0");
            config.setProperty(name + ".niws.client.ReadTimeout", "700");
            config.setProperty(name + ".niws.client.InitializeNFLoadBalancer", "false");
        }
        // GET requests whose path ends in "/cached" are cached and revalidated by ETag.
        config.setProperty("niwstest.niws.client.ResponseCache.etagged", "GET .*/cached");
        config.setProperty("niwsthrottled.niws.client.InitializeNFLoadBalancer", "false");
        config.setProperty("niwsthrottled.niws.client.EnableRequestThrottling", "true");
        // Two requests per window; the third in the same window is refused on the client side.
        config.setProperty("niwsthrottled.niws.client.MaxRequestsAllowedPerWindow", "2");
        config.setProperty("niwsthrottled.niws.client.MaxAutoRetriesNextServer", "0");
        config.setProperty("niws4.niws.client.UseHttpClient4", "true");
    }

    @AfterClass
    public static void stop() {
        RestClientFactory.shutdownRestClients();
        server.stop();
    }

    /**
     * Registering a name twice fails (see the duplicate check below), so a client already
     * registered by an earlier test is reused.
     */
    private static RestClient client(String name) throws NIWSClientException {
        RestClient rc = RestClientFactory.getClient(name);
        return rc != null ? rc : RestClientFactory.registerRestClientUsingProperties(name);
    }

    @Test
    public void verbsThroughNamedClient() throws Exception {
        RestClient rc = client("niwstest");
        assertTrue(rc == RestClientFactory.getClient("niwstest"));
        IClientResponse r = rc.get(URI.create(base + "/hello"));
        assertEquals(200, r.getStatus());
        assertTrue(r.isSuccess());
        assertEquals("hello", r.getEntity(String.class));
        assertEquals("put:a", rc.put(URI.create(base + "/echo"), null, "a").getEntity(String.class));
        assertEquals("post:b", rc.post(URI.create(base + "/echo"), null, "b").getEntity(String.class));
        // The final true argument asks for a chunked body. The echo still returns "post:" plus the
        // body.
        assertEquals("post:chunked", rc.post(URI.create(base + "/echo"), new NFMultivaluedMap<String, String>(), null, "chunked", null, true).getEntity(String.class));
        assertEquals("deleted", rc.execute(RestClient.Verb.DELETE, URI.create(base + "/echo"), null, null, null, null, null).getEntity(String.class));
        try {
            RestClientFactory.registerRestClientUsingProperties("niwstest");
            fail("a second client of the same name");
        } catch (NIWSClientException e) {
            // A duplicate name fails with the GENERAL error type, not a network type.
            assertEquals(ErrorType.GENERAL, e.getErrorType());
        }
    }

    @Test
    public void fullUrlKeepsItsQueryBesideTheParams() throws Exception {
        NFMultivaluedMap<String, String> params = new NFMultivaluedMap<String, String>();
        params.add("b", "2");
        IClientResponse r = client("niwstest").execute(RestClient.Verb.GET, URI.create(base + "/query?a=1"), null, params, null, null, null);
        // The query already in the URL (a=1) is kept, and the params are appended after it, giving
        // "a=1&b=2".
        assertEquals("a=1&b=2", r.getEntity(String.class));
    }

    @Test
    public void fullHttpsUrlWithoutPortGoesToPort443() throws Exception {
        URI built = client("niwstest").buildFullURI(RestClient.Verb.GET, URI.create("https://127.0.0.1/hello"), null, null, null, null, null).first();
        // An https URL without a port gets the scheme's default port 443 written in.
        assertEquals("https://127.0.0.1:443/hello", built.toString());
    }

    @Test
    public void fullUrlToAHostNamedHttpSomething() throws Exception {
        URI built = client("niwstest").buildFullURI(RestClient.Verb.GET, URI.create("http://httpd/hello"), null, null, null, null, null).first();
        // A host name starting with "http" is still read as a host, and the http default port 80
        // is added.
        assertEquals("http://httpd:80/hello", built.toString());
    }

    @Test
    public void errorsComeBackTyped() throws Exception {
        RestClient rc = client("niwstest");
        try {
            rc.get(URI.create(base + "/status/503"));
            fail("503");
        } catch (NIWSClientException e) {
            // A 503 from the server is reported as SERVER_THROTTLED.
            assertEquals(ErrorType.SERVER_THROTTLED, e.getErrorType());
        }
        // The stopped server's port refuses connections, which maps to CONNECT_EXCEPTION.
        LoopbackServer closed = new LoopbackServer(TestResource.class);
        closed.stop();
        try {
            rc.get(URI.create(closed.getBaseUrl() + "/hello"));
            fail("connection refused");
        } catch (NIWSClientException e) {
            assertEquals(ErrorType.CONNECT_EXCEPTION, e.getErrorType());
        }
    }

    @Test
    public void throttlingRefusesRequestsPastTheWindowQuota() throws Exception {
        RestClient rc = client("niwsthrottled");
        // All three requests must fall within one window for the third to be CLIENT_THROTTLED.
        assertEquals(200, rc.get(URI.create(base + "/hello")).getStatus());
        assertEquals(200, rc.get(URI.create(base + "/hello")).getStatus());
        try {
            rc.get(URI.create(base + "/hello"));
            fail("third request in the window");
        } catch (NIWSClientException e) {
            assertEquals(ErrorType.CLIENT_THROTTLED, e.getErrorType());
        }
    }

    @Test
    public void overrideConfigRetriesOnTheSameServer() throws Exception {
        RestClient rc = client("niwstest");
        NiwsClientConfig override = new NiwsClientConfig();
        // MaxAutoRetries 2 overrides the client's 0 for this call only. One attempt plus two
        // retries on the same server makes 3 hits.
        override.setProperty(NiwsClientConfigKey.MaxAutoRetries, "2");
        // hits is shared with the other tests, so only the increase during this call is counted.
        int before = TestResource.hits.get();
        try {
            rc.execute(RestClient.Verb.GET, URI.create(base + "/slowcount"), null, null, override, null, null);
            fail("read timeout");
        } catch (NIWSClientException e) {
            assertEquals(ErrorType.READ_TIMEOUT_EXCEPTION, e.getErrorType());
        }
        assertEquals(3, TestResource.hits.get() - before);
    }

    @Test
    public void responseCacheRevalidatesWithEtag() throws Exception {
        RestClient rc = client("niwstest");
        IClientResponse first = rc.get(URI.create(base + "/cached"));
        assertEquals("cached-body", first.getEntity(String.class));
        assertFalse(first.isFromCache());
        IResponseCache cache = ResponseCacheFactory.getResponseCache("niwstest");
        // Waits at most 50 × 50 ms = 2.5 s for the first response to land in the cache before the
        // second request.
        for (int i = 0; i < 50 && cache.size() == 0; i++) {
            Thread.sleep(50);
        }
        IClientResponse second = rc.get(URI.create(base + "/cached"));
        assertTrue(second.isFromCache());
        assertEquals("cached-body", second.getEntity(String.class));
        // Exactly one revalidation means the second GET asked the server with the ETag and served
        // the cached body. This holds only while no other test requests "/cached".
        assertEquals(1, TestResource.revalidations.get());
    }

    @Test
    public void batchAsyncRunsEveryRequest() throws Exception {
        RestClient rc = client("niwstest");
        BatchAsyncRequest batch = new BatchAsyncRequest();
        // Three requests in one batch must yield three responses, each with the body "hello".
        for (int i = 0; i < 3; i++) {
            batch.addRequest(new AsyncRequest(RestClient.Verb.GET, URI.create(base + "/hello")));
        }
        int n = 0;
        for (AsyncResponse r : rc.batchAsyncExecute(batch)) {
            assertEquals("hello", r.getResponse().getEntity(String.class));
            n++;
        }
        assertEquals(3, n);
    }

    @Test
    public void httpClient4ClientWithPerRequestReadTimeout() throws Exception {
        RestClient rc = client("niws4");
        // UseHttpClient4 makes the factory build the HttpClient 4 subclass.
        assertTrue(rc instanceof HttpClient4BasedRestClient);
        assertEquals("hello", rc.get(URI.create(base + "/hello")).getEntity(String.class));
        NiwsClientConfig override = new NiwsClientConfig();
        // A 200 ms per-request read timeout replaces the configured 700 ms. Retries stay at 0, so
        // only one attempt is timed.
        override.setProperty(NiwsClientConfigKey.ReadTimeout, "200");
        override.setProperty(NiwsClientConfigKey.MaxAutoRetries, "0");
        long start = System.currentTimeMillis();
        try {
            rc.execute(RestClient.Verb.GET, URI.create(base + "/slow"), null, null, override, null, null);
            fail("read timeout");
        } catch (NIWSClientException e) {
            assertEquals(ErrorType.READ_TIMEOUT_EXCEPTION, e.getErrorType());
        }
        // Failing in under 700 ms shows the override, not the configured timeout, ended the call.
        assertTrue(System.currentTimeMillis() - start < 700);
    }
}
