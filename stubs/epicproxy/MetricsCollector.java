/*
 * Stand-in for the metrics collector service: serves MetricsCollectorResource over HTTP on
 * 127.0.0.1 (port from the first argument, 0 for any free one). Point the "epicplugin" REST client
 * at it to receive what EpicPlugin sends.
 */
package epicproxy;

import com.sun.jersey.api.container.filter.GZIPContentEncodingFilter;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public class MetricsCollector {

    private final MetricsCollectorResource resource = new MetricsCollectorResource();
    private final HttpServer server;

    public MetricsCollector(int port) throws IOException {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(resource);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS, GZIPContentEncodingFilter.class.getName());
        server = HttpServerFactory.create("http://127.0.0.1:" + port + "/", config);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public MetricsCollectorResource getResource() {
        return resource;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MetricsCollector collector = new MetricsCollector(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Metrics collector listening on 127.0.0.1:" + collector.getPort() + "/REST/v1/update");
    }
}
