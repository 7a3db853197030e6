// Stand-in for the discovery service: a small loopback server that keeps the registrations of
// instances in memory, drops those whose lease has expired, and answers the registry lookups of
// com.netflix.discovery.DiscoveryClient under /discovery/v2/:
//   POST   apps/{app}               register (an instance as JSON)
//   PUT    apps/{app}/{id}?status=S renew the lease, set the status (404 when unknown)
//   DELETE apps/{app}/{id}          unregister
//   GET    apps                     all applications;  GET apps/{app}  one application
// Run: mvn -B -q exec:java -Dexec.mainClass=com.netflix.discoveryservice.DiscoveryService -Dexec.args="8077"
package com.netflix.discoveryservice;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.provider.DiscoveryJerseyProvider;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DiscoveryService {

    /** A lease lasts 90 seconds after the last registration or renewal. */
    static final long LEASE_DURATION_MS = 90 * 1000L;

    /** A registration: the instance and when its lease ends. */
    static final class Lease {
        final InstanceInfo info;
        volatile long expiresAt;

        Lease(InstanceInfo info) {
            this.info = info;
            renew();
        }

        void renew() {
            expiresAt = System.currentTimeMillis() + LEASE_DURATION_MS;
        }
    }

    /** app name (upper case) -> instance id -> lease */
    static final Map<String, Map<String, Lease>> registry = new ConcurrentHashMap<String, Map<String, Lease>>();

    @Path("/discovery/v2/apps")
    public static class AppsResource {

        @POST
        @Path("{app}")
        @Consumes(MediaType.APPLICATION_JSON)
        public Response register(@PathParam("app") String app, InstanceInfo info) {
            Map<String, Lease> leases = registry.get(app.toUpperCase());
            if (leases == null) {
                synchronized (registry) {
                    leases = registry.get(app.toUpperCase());
                    if (leases == null) {
                        leases = new ConcurrentHashMap<String, Lease>();
                        registry.put(app.toUpperCase(), leases);
                    }
                }
            }
            leases.put(info.getId(), new Lease(info));
            return Response.noContent().build();
        }

        @PUT
        @Path("{app}/{id}")
        public Response renew(@PathParam("app") String app, @PathParam("id") String id, @QueryParam("status") String status) {
            Lease lease = find(app, id);
            if (lease == null) {
                return Response.status(404).build();
            }
            lease.renew();
            if (status != null) {
                lease.info.setStatus(InstanceInfo.InstanceStatus.valueOf(status));
            }
            return Response.ok().build();
        }

        @DELETE
        @Path("{app}/{id}")
        public Response cancel(@PathParam("app") String app, @PathParam("id") String id) {
            Map<String, Lease> leases = registry.get(app.toUpperCase());
            if (leases == null || leases.remove(id) == null) {
                return Response.status(404).build();
            }
            return Response.ok().build();
        }

        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public Applications getApplications() {
            Applications apps = new Applications();
            for (String name : registry.keySet()) {
                Application app = getApp(name);
                if (!app.getInstances().isEmpty()) {
                    apps.addApplication(app);
                }
            }
            return apps;
        }

        @GET
        @Path("{app}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response getApplication(@PathParam("app") String app) {
            Application application = getApp(app.toUpperCase());
            return application.getInstances().isEmpty() ? Response.status(404).build() : Response.ok(application).build();
        }

        private static Lease find(String app, String id) {
            Map<String, Lease> leases = registry.get(app.toUpperCase());
            return leases == null ? null : leases.get(id);
        }

        /** The application with the instances whose lease has not expired (expired ones are dropped). */
        private static Application getApp(String name) {
            Application app = new Application(name);
            Map<String, Lease> leases = registry.get(name);
            if (leases != null) {
                long now = System.currentTimeMillis();
                for (Map.Entry<String, Lease> e : leases.entrySet()) {
                    if (e.getValue().expiresAt < now) {
                        leases.remove(e.getKey());
                    } else {
                        app.addInstance(e.getValue().info);
                    }
                }
            }
            return app;
        }
    }

    private final HttpServer server;

    /** Starts the service on 127.0.0.1 at the given port (0: a free one). */
    public DiscoveryService(int port) throws Exception {
        ResourceConfig rc = new DefaultResourceConfig(AppsResource.class, DiscoveryJerseyProvider.class);
        rc.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, rc));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The service URL a discovery client is pointed at (setting netflix.discovery.serviceUrl). */
    public String getServiceUrl() {
        return "http://127.0.0.1:" + getPort() + "/discovery/v2/";
    }

    public void stop() {
        server.stop(0);
        registry.clear();
    }

    public static void main(String[] args) throws Exception {
        DiscoveryService service = new DiscoveryService(args.length > 0 ? Integer.parseInt(args[0]) : 8077);
        System.out.println("Discovery service stand-in at " + service.getServiceUrl());
    }
}
