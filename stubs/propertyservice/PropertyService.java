/*
 * Stand-in for the remote fast-property service: serves PropertyServiceResource on 127.0.0.1
 * (port 0 picks a free one). Point the client at it with
 * hermes_platformservice_client.niws.client.InitializeNFLoadBalancer=false and
 * hermes_platformservice_client.niws.client.DeploymentContextBasedVipAddresses=127.0.0.1:<port>.
 */
package propertyservice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PropertyService {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public PropertyService(int port) throws IOException {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(new PropertyServiceResource());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, config));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves on the port given as the first argument (default 7001) until stopped. */
    public static void main(String[] args) throws IOException {
        PropertyService service = new PropertyService(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("property service on 127.0.0.1:" + service.getPort());
    }
}
