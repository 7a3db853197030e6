/*
 * Starts an embedded HTTP server at localhost:9998 and runs a client script against a
 * Properties-backed /props text store. The script creates, reads, updates and deletes one entry.
 * Every step is checked with assertTrue, which throws a RuntimeException on failure, and the
 * server is stopped even when a check fails.
 */
package com.netflix.niws.sample;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.spi.resource.Singleton;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class JerseySample {

	@Path("/props")
	@Produces("text/plain")
	@Consumes("text/plain")
	@Singleton
	public static class PropertiesResource {

		@Context UriInfo uriInfo;

		Properties p = new Properties();
		
		@GET
		public Properties get() {
			return p;
		}

		/**
		 * Stores the body under a random UUID key and answers 201 with a Location of the request
		 * path plus that key, e.g. /props/<uuid>, which the client follows later.
		 */
		@POST
		public Response post(String in) {
			String id = UUID.randomUUID().toString();
			p.setProperty(id, in);

			URI u = uriInfo.getAbsolutePathBuilder().path(id).build();
			return Response.created(u).build();
		}

		/**
		 * An id with no stored value yields 404.
		 */
		@GET @Path("{id}")
		public synchronized String getContent(@PathParam("id") String id) { 
			String content = p.getProperty(id);
			if (content != null) 
				return content;
			else
				throw new WebApplicationException(404);
		}

		/**
		 * An unknown id gives 404 instead of creating the entry, so new entries come only from
		 * POST.
		 */
		@PUT @Path("{id}")
		public synchronized void updateContent(@PathParam("id") String id, String newContent) {
			// can only update
			String content = p.getProperty(id);
			if (content != null) 
				p.setProperty(id, newContent);
			else 
				throw new WebApplicationException(404);
		}

		@DELETE @Path("{id}")
		public synchronized void deleteContent(@PathParam("id") String id) {
			String content = p.getProperty(id);
			if (content != null) 
				p.remove(id);
			else 
				throw new WebApplicationException(404);
		}
	}

	/**
	 * Assumes the store starts empty, so a second run against the same singleton resource fails
	 * the first size check.
	 */
	public static void run() throws Exception {
		ClientConfig cc = new DefaultClientConfig();
		Client c = Client.create(cc);

		WebResource pResource = c.resource("http://localhost:9998/props");

		Properties p = pResource.get(Properties.class);
		assertTrue(p.size() == 0);
		ClientResponse cr = pResource.type("text/plain").post(ClientResponse.class, "some stuff");
		assertTrue(cr.getStatus() == 201);

		WebResource vResource = c.resource(cr.getLocation());
		String content = vResource.get(String.class);
		assertTrue("some stuff".equals(content));


		p = pResource.get(Properties.class);
		assertTrue(p.size() == 1);
		// Properties.contains tests values, not keys, which is why it finds the posted text stored
		// under the UUID key.
		assertTrue(p.contains("some stuff"));


		// Points at the same Location as vResource and is not used later.
		WebResource nothingResource = c.resource(cr.getLocation());

		vResource.put("some more stuff");

		p = pResource.get(Properties.class);
		assertTrue(p.size() == 1);
		assertTrue(p.contains("some more stuff"));


		try {
			vResource.delete();
		} catch (UniformInterfaceException e) {
			assertTrue(false);
		}

		// Requesting a String for a missing entry throws UniformInterfaceException carrying the
		// 404, while requesting a ClientResponse below returns the status without throwing.
		try {
			content = vResource.get(String.class);
		} catch (UniformInterfaceException e) {
			assertTrue(e.getResponse().getStatus() == 404);
		}

		cr = vResource.get(ClientResponse.class);
		assertTrue(cr.getStatus() == 404);

		p = pResource.get(Properties.class);
		assertTrue(p.size() == 0);
	}

	private static void assertTrue(boolean v) {
		if (!v) 
			throw new RuntimeException();
	}

	public static void main(String[] args) throws Exception {
		// The server must be running before run() issues requests; stop(0) in the finally block
		// shuts it down without a grace delay.
		HttpServer server = HttpServerFactory.create("http://localhost:9998/"); 
		server.start();

		try {
			run();
		} finally {
			server.stop(0);
		}
	}

}
