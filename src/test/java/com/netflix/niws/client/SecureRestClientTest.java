/*
 * Starts a local HTTPS server with a freshly made self-signed key and checks that REST clients set
 * up from properties reach it only when their settings name a trust store holding that server's
 * certificate. start builds the stores with keytool in a fixed order: key pair, exported
 * certificate, then a trust store importing it. It then serves TestResource over TLS on a free
 * port and writes the client properties for three names. The test registers those clients and
 * calls /hello. The static server and base URL are shared by start, the test and stop, so start
 * must run first.
 */
package com.netflix.niws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.config.ConfigurationManager;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Secure clients (HttpClient 3 and 4) trust the server by the trust store their settings name;
 * without it the call fails. Key and trust stores are made with the JDK's keytool.
 */
public class SecureRestClientTest {

    /**
     * Created and started by start, and stopped by stop without waiting.
     */
    private static HttpsServer server;
    private static String base;

    /**
     * Runs the JDK's own keytool with the given arguments and asserts exit status 0, so a failed
     * store step fails setup instead of a later handshake.
     */
    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Error output is merged into standard output, so a single stream has to be drained.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading to end of stream keeps the child from blocking on a full pipe before waitFor can
        // return.
        while (p.getInputStream().read() >= 0) {
            // drain
        }
        assertEquals(0, p.waitFor());
    }

    @BeforeClass
    public static void start() throws Exception {
        File dir = new File("target/tls");
        dir.mkdirs();
        File serverStore = new File(dir, "server.jks");
        File cert = new File(dir, "server.cer");
        File trustStore = new File(dir, "trust.jks");
        // Leftovers from an earlier run are removed, since keytool refuses to generate or import
        // under an alias already in the store and would exit non-zero.
        serverStore.delete();
        cert.delete();
        trustStore.delete();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS", "-keystore", serverStore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit");
        // Only the public certificate goes into the trust store: it is exported here and imported
        // next.
        keytool("-exportcert", "-alias", "server", "-keystore", serverStore.getPath(), "-storepass", "changeit", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-storetype", "JKS",
                "-keystore", trustStore.getPath(), "-storepass", "changeit");

        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(serverStore);
        ks.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server gets only key managers; passing null for trust managers and the random source
        // selects the provider defaults.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, and backlog 0 selects the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A cached pool handles each exchange on a pool thread instead of the server's dispatch
        // thread.
        server.setExecutor(Executors.newCachedThreadPool());
        // Set before the Jersey container is created; runChildOnce passes the same flag to the
        // sample JVMs.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        // Every path under / goes to a Jersey container whose only resource class is TestResource.
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, new DefaultResourceConfig(TestResource.class)));
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();

        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // All three names become secure clients with no load balancer and no retry on another
        // server, so a failed handshake surfaces from the single call. niwsnotrust gets no trust
        // store, which leaves it with default trust that does not hold the self-signed
        // certificate.
        for (String name : new String[] {"niwstls", "niwstls4", "niwsnotrust"}) {
            config.setProperty(name + ".niws.client.IsSecure", "true");
            config.setProperty(name + ".niws.client.InitializeNFLoadBalancer", "false");
            config.setProperty(name + ".niws.client.MaxAutoRetriesNextServer", "0");
            if (!name.equals("niwsnotrust")) {
                config.setProperty(name + ".niws.client.TrustStore", trustStore.getPath());
                config.setProperty(name + ".niws.client.TrustStorePassword", "changeit");
            }
        }
        // Only niwstls4 switches to HttpClient 4; the other two keep the default client.
        config.setProperty("niwstls4.niws.client.UseHttpClient4", "true");
    }

    @AfterClass
    public static void stop() {
        // Registered clients are released before the server goes down, and stop(0) does not wait
        // for exchanges in progress.
        RestClientFactory.shutdownRestClients();
        server.stop(0);
    }

    @Test
    public void trustStoreFromSettings() throws Exception {
        // The same /hello is fetched through both client kinds, each trusting the server only
        // through the store its settings name.
        RestClient hc3 = RestClientFactory.registerRestClientUsingProperties("niwstls");
        assertEquals("hello", hc3.get(URI.create(base + "/hello")).getEntity(String.class));
        RestClient hc4 = RestClientFactory.registerRestClientUsingProperties("niwstls4");
        assertEquals("hello", hc4.get(URI.create(base + "/hello")).getEntity(String.class));

        // Without a trust store naming the certificate, the call must end in NIWSClientException.
        RestClient untrusting = RestClientFactory.registerRestClientUsingProperties("niwsnotrust");
        try {
            untrusting.get(URI.create(base + "/hello"));
            fail("a server the client does not trust");
        } catch (NIWSClientException e) {
            // the handshake fails
        }
    }
}
