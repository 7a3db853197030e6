/*
 * Stand-in for the remote crypto (key) service that the crypto client's web-service mode calls. It
 * serves CryptexServiceResource on 127.0.0.1 (port 0 picks a free one), over HTTPS with client
 * certificates when given an SSLContext (its main: when given key and trust stores), one thread per
 * request, and does the work with the client library's own local manager and in-memory key store
 * (InMemoryKeyManagerImpl): keys added there are the service's keys.
 */
package cryptexservice;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.library.NFLibraryManager;
import com.netflix.niws.NIWSProvider;
import com.netflix.niws.XStreamPayloadConverter;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration.AbstractConfiguration;

public class CryptexService {

    private final HttpServer server;

    /**
     * @param sslContext the server's key and the trusted client certificates; null serves plain HTTP.
     */
    public CryptexService(int port, SSLContext sslContext) throws IOException {
        try {
            server = serve(new CryptexServiceResource(), port, sslContext);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Serves one resource on 127.0.0.1, over HTTPS with client certificates when given an
     * SSLContext; the key services' stand-ins share it.
     */
    public static HttpServer serve(Object resource, int port, SSLContext sslContext) throws IOException {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(resource);
        config.getClasses().add(NIWSProvider.class);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        // the client's payload reader is told which converter wrote the entity (XStream unless named)
        config.getContainerResponseFilters().add(new ContainerResponseFilter() {
            @Override
            public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
                if (!response.getHttpHeaders().containsKey(NIWSProvider.PAYLOAD_CONVERTER_HEADER)) {
                    response.getHttpHeaders().putSingle(NIWSProvider.PAYLOAD_CONVERTER_HEADER, XStreamPayloadConverter.class.getName());
                }
                return response;
            }
        });
        HttpHandler handler = ContainerFactory.createContainer(HttpHandler.class, config);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (sslContext == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                    parameters.setNeedClientAuth(true);
                    params.setSSLParameters(parameters);
                }
            });
            server = https;
        }
        server.createContext("/", handler);
        // each request on a thread of its own: the client library keeps the module (HSM) session per
        // thread, so it is opened and checked with the credentials of every request
        server.setExecutor(command -> new Thread(command, "cryptexservice-request").start());
        server.start();
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Serves on the port given as first argument (default any free one): over HTTPS with client
     * certificates when cryptexservice.keyStore (the server's key) and cryptexservice.trustStore (the
     * trusted client certificates) are set, each with its .password; else plain HTTP. The keys are
     * the application keys of the configuration (netflix.cryptexclient.application.key*, encrypted
     * under netflix.cryptexclient.encryption.key), loaded by the crypto client library in local mode.
     */
    public static void main(String[] args) throws Exception {
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        NFLibraryManager.initLibrary(CryptexClientManager.class);
        SSLContext sslContext = sslContext("cryptexservice");
        CryptexService service = new CryptexService(args.length > 0 ? Integer.parseInt(args[0]) : 0, sslContext);
        System.out.println("Crypto service stand-in listening on " + (sslContext == null ? "http" : "https") + "://127.0.0.1:" + service.getPort() + "/");
    }

    /**
     * The SSLContext of a stand-in's main: the server's key from PREFIX.keyStore and the trusted
     * client certificates from PREFIX.trustStore, each with its .password; null (plain HTTP) when
     * PREFIX.keyStore is unset.
     */
    public static SSLContext sslContext(String prefix) throws Exception {
        AbstractConfiguration config = NetflixConfiguration.getConfigInstance();
        if (!config.containsKey(prefix + ".keyStore")) {
            return null;
        }
        String password = config.getString(prefix + ".keyStore.password");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(config.getString(prefix + ".keyStore"), password), password.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(config.getString(prefix + ".trustStore"), config.getString(prefix + ".trustStore.password")));
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext;
    }

    private static KeyStore load(String file, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return keyStore;
    }
}
