package com.netflix.geoclient.dao.pipeline;

import static org.junit.Assert.assertEquals;

import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.GeoData;
import com.netflix.geoservice.GeoDatabase;
import com.netflix.geoservice.GeoLookupServer;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pipeline lookups over the UDP, TCP and SaaS clients against the loopback lookup service, the
 * hosts of UDP and TCP from a load balancer.
 */
public class PipelineExecutorTest {
    private static GeoLookupServer server;
    private static PipelineExecutor executor;
    /**
     * One configuration instance for the whole class; a value set by one test stays for the next
     * unless restored.
     */
    private static final NetflixConfiguration CONFIG = NetflixConfiguration.getConfigInstance();

    @BeforeClass
    public static void start() throws Exception {
        GeoDatabase db = new GeoDatabase();
        db.addRange("2001:db8::", "2001:db8::ffff", "JP");
        server = new GeoLookupServer(db, 0, 0, 0);
        CONFIG.setProperty("netflix.geoclient.edgescape.port", server.getUdpPort());
        CONFIG.setProperty("netflix.geoclient.edgesuite.url", "http://127.0.0.1:" + server.getHttpPort() + "/");
        CONFIG.setProperty("netflix.geoclient.pipeline.read_timeout", 2000);
        CONFIG.setProperty("geoclient.pipeline.pool.maxActive", 2);
        BaseLoadBalancer balancer = new BaseLoadBalancer();
        // The listed port is 1, yet the UDP and TCP lookups below succeed against the server, so
        // with USE_PORT_FROM_PROPERTIES the port they use comes from the edgescape property.
        balancer.setServersList(Collections.singletonList(new Server("127.0.0.1", 1)));
        executor = new PipelineExecutor(new PipelineExecutorArguments(
                new RibbonHostProvider(balancer, RibbonHostProvider.PortMode.USE_PORT_FROM_PROPERTIES), new SaasHostProvider()));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The executor is closed before the server it talks to.
        executor.close();
        server.close();
    }

    /**
     * The spec is rewritten before every request, so the test relies on the executor reading it
     * per request.
     */
    private static GeoData lookup(String spec, String ip) throws Exception {
        CONFIG.setProperty("netflix.geoclient.pipeline.spec", spec);
        return executor.requestGeoData(ip);
    }

    @Test
    public void eachClientAnswers() throws Exception {
        assertEquals("AU", lookup("udp=1", "1.0.0.1").getCountry().getId());
        assertEquals("JP", lookup("udp=1", "2001:db8::2").getCountry().getId());
        // The TCP client reaches the server on the same edgescape port as UDP; no separate TCP
        // port is configured.
        assertEquals("AU", lookup("tcp=1", "1.0.0.1").getCountry().getId());
        assertEquals("JP", lookup("tcp=1", "2001:db8::2").getCountry().getId());
        assertEquals("CA", lookup("saas=1", "8.7.65.1").getCountry().getId());
        assertEquals("AU", lookup("udp=2/tcp=1,saas=1", "1.0.0.1").getCountry().getId());
    }

    @Test
    public void nextIterationWhenTheFirstGetsNoAnswer() throws Exception {
        // Binding and then closing a socket yields a port number nothing listens on, so the UDP
        // query gets no answer.
        ServerSocket closed = new ServerSocket(0);
        int deadPort = closed.getLocalPort();
        closed.close();
        CONFIG.setProperty("netflix.geoclient.edgescape.port", deadPort);
        try {
            // Only SaaS can answer here, so CA shows the executor went on past the silent UDP
            // step.
            assertEquals("CA", lookup("udp=1,saas=1", "8.7.65.1").getCountry().getId());
        } finally {
            CONFIG.setProperty("netflix.geoclient.edgescape.port", server.getUdpPort());
        }
    }

    @Test
    public void answerOfTheStartedRequestWhenAnotherFailsToStart() throws Exception {
        // Same dead port, but here the TCP client fails at connect, before its request is under
        // way.
        ServerSocket closed = new ServerSocket(0);
        int deadPort = closed.getLocalPort();
        closed.close();
        CONFIG.setProperty("netflix.geoclient.edgescape.port", deadPort);
        try {
            // the TCP client can't connect, so its request fails to start; SaaS answers
            assertEquals("CA", lookup("tcp=1/saas=1", "8.7.65.1").getCountry().getId());
        } finally {
            CONFIG.setProperty("netflix.geoclient.edgescape.port", server.getUdpPort());
        }
    }
}
