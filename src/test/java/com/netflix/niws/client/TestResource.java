/*
 * A Jersey resource mounted at the root that answers the client tests. It returns fixed text,
 * echoes of the body or query, chosen status codes, delayed answers, an ETag-validated answer, and
 * a string built from a tunnel path and header. Two static counters are shared by every request
 * and instance, so tests can see how often the server was really reached. Nothing here resets
 * them.
 */
package com.netflix.niws.client;

import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The service the client tests call: echo, the query received, status codes, a slow answer, a
 * cacheable answer with an ETag, and the tunnel's forwarding path.
 */
@Path("/")
public class TestResource {

    /**
     * Incremented by hello, status and slowCount, so a test comparing readings before and after a
     * call can tell retries from cache hits.
     */
    static final AtomicInteger hits = new AtomicInteger();
    static final AtomicInteger revalidations = new AtomicInteger();

    @GET
    @Path("hello")
    @Produces("text/plain")
    public String hello() {
        hits.incrementAndGet();
        return "hello";
    }

    @PUT
    @Path("echo")
    @Produces("text/plain")
    public String put(String body) {
        return "put:" + body;
    }

    @POST
    @Path("echo")
    @Produces("text/plain")
    public String post(String body) {
        return "post:" + body;
    }

    @DELETE
    @Path("echo")
    @Produces("text/plain")
    public String delete() {
        return "deleted";
    }

    @GET
    @Path("query")
    @Produces("text/plain")
    public String query(@Context UriInfo uriInfo) {
        // The raw query keeps percent-encoding as received, e.g. a=1&b=x%20y, and is null when the
        // URI has no query.
        return uriInfo.getRequestUri().getRawQuery();
    }

    @GET
    @Path("status/{code}")
    public Response status(@PathParam("code") int code) {
        hits.incrementAndGet();
        return Response.status(code).build();
    }

    @GET
    @Path("slow")
    @Produces("text/plain")
    public String slow() throws InterruptedException {
        // A 1.5 second delay, so a client read timeout shorter than that fires first.
        Thread.sleep(1500);
        return "slow";
    }

    @GET
    @Path("slowcount")
    @Produces("text/plain")
    public String slowCount() throws InterruptedException {
        hits.incrementAndGet();
        // The hit is counted before delegating to slow, so a call the client abandons on timeout
        // still shows up.
        return slow();
    }

    @GET
    @Path("cached")
    @Produces("text/plain")
    public Response cached(@HeaderParam("If-None-Match") String etag) {
        // Only the exact quoted tag "v1" counts as a match; any other value, or none, gets the
        // full 200 body.
        if ("\"v1\"".equals(etag)) {
            revalidations.incrementAndGet();
            // max-age=0 makes a cache revalidate on every read, so each cached read reaches this
            // method carrying the ETag.
            return Response.notModified().header("ETag", "\"v1\"").header("Cache-Control", "max-age=0").build();
        }
        return Response.ok("cached-body").header("ETag", "\"v1\"").header("Cache-Control", "max-age=0").build();
    }

    /**
     * The target template matches the rest of the path, slashes included; env is matched but not
     * returned.
     */
    @GET
    @Path("cloud/{env}/{region}/{target: .*}")
    @Produces("text/plain")
    public String tunnel(@PathParam("region") String region, @PathParam("target") String target,
            @HeaderParam("NFLX-Forward-To") String forwardTo) {
        return region + "|" + target + "|" + forwardTo;
    }
}
