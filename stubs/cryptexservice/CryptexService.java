/*
 * Stand-in for the remote crypto (key) service that the crypto client's web-service mode calls. It
 * serves CryptexServiceResource on 127.0.0.1 (port 0 picks a free one), over HTTPS with client
 * certificates when given an SSLContext, and does the work with the client library's own local
 * manager and in-memory key store (InMemoryKeyManagerImpl): keys added there are the service's keys.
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

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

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
                    params.setNeedClientAuth(true);
                }
            });
            server = https;
        }
        server.createContext("/", handler);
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
     * Plain HTTP on the port given as first argument (default any free one). The keys are the
     * application keys of the configuration (netflix.cryptexclient.application.key*, encrypted under
     * netflix.cryptexclient.encryption.key), loaded by the crypto client library in local mode.
     */
    public static void main(String[] args) throws Exception {
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        NFLibraryManager.initLibrary(CryptexClientManager.class);
        CryptexService service = new CryptexService(args.length > 0 ? Integer.parseInt(args[0]) : 0, null);
        System.out.println("Crypto service stand-in listening on http://127.0.0.1:" + service.getPort() + "/");
    }
}
