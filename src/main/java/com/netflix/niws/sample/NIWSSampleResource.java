/*
 * Serves fixed text and a SampleObject with two items under the "jaxrs" path. The object is either
 * turned into XML inside the method with XStream or returned as an object for the XStream payload
 * converter named in @PayloadConverter or in a response header. Methods that share a path are told
 * apart only by @Produces and the request's Accept header: getHtml versus getPlain, and the XML
 * versus JSON /sampleobject pair. Each call builds a new object, and nothing is shared between
 * requests.
 */
package com.netflix.niws.sample;

import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.XStream;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Simple JAX-RS sample resource.
 * 
 */
@Path("jaxrs")
public class NIWSSampleResource {
	@GET
	@Produces("text/html")
	public String getHtml() {
		return "<html><head></head><body>\n"
				+ "This is an easy resource (as html text).\n" + "</body></html>";
	}

	@GET
	@Produces("text/plain")
	public String getPlain() {
		return "This is an easy resource (as plain text)";		
	}
	
	/**
	 * Serializes inside the method and returns the XML as a plain-text string, also printing it to
	 * standard output.
	 */
	@GET
	@Path("/sampleobject/_text")
	@Produces("text/plain")
	public String getXML() {
		XStream xstream = new XStream();
		SampleObject so = new SampleObject();
		so.setName("My Sample Object");
		Set<SampleObjectItem> sois = new HashSet<SampleObjectItem>();
		// Items go into a HashSet, so their order in the output is not fixed; i=0 and i=1 give two
		// distinct names.
		for (int i = 0; i < 2; i++) {
			SampleObjectItem soi = new SampleObjectItem();
			soi.setItemName("Sample Object Item:" + i);
			sois.add(soi);
		}
		so.setSampleObjectItems(sois);

		String xml = xstream.toXML(so);		
		System.out.println("SampleObject as an XML:");
		System.out.println(xml);
		return xml;
	}
	
	/**
	 * Always answers 500 with no entity, for exercising client error handling.
	 */
	@GET
	@Path("/sampleobject/error")
	public Response getDeliberateError() {
		return Response.serverError().build();
	}
	/**
	 * Returns XML already serialized to a string with two extra headers, and names the payload
	 * converter by a response header instead of the annotation.
	 */
	@GET
	@Path("/sampleobject/_testResponseWithCustomPayloadConverter")
	@Produces("application/xml")
	public Response getNiwsResponse() {
		System.out.println("Now Serviving ../sampleobject/_testResponseWithCustomPayloadConverter");
		XStream xstream = new XStream();
		SampleObject so = new SampleObject();
		so.setName("My Sample Object");
		Set<SampleObjectItem> sois = new HashSet<SampleObjectItem>();
		for (int i = 0; i < 2; i++) {
			SampleObjectItem soi = new SampleObjectItem();
			soi.setItemName("Sample Object Item:" + i);
			sois.add(soi);
		}
		so.setSampleObjectItems(sois);

		String xml = xstream.toXML(so);
		Response.ResponseBuilder resp = Response.ok(xml, "application/xml").header("a", "b").header("X-Netflix", "netflix");
		Response r = resp.build();
		r.getMetadata().add("x-netflix-niws-payloadconverter", "com.netflix.niws.XStreamPayloadConverter");
		return r;
	}
	/**
	 * Same path as getXStreamJsonMarshalledResponse; an Accept of application/xml selects this
	 * method.
	 */
	@GET
	@Path("/sampleobject/")
	@Produces(MediaType.APPLICATION_XML)
	@PayloadConverter("com.netflix.niws.XStreamPayloadConverter")
	public Response getXStreamResponse(@Context Request request, @Context HttpHeaders hh) {
		 MultivaluedMap<String,String> headerParams = hh.getRequestHeaders();
		 String accept = headerParams.getFirst ("Accept");
		 System.out.println("Accept:" + accept );
		
		return obtainSampleObject();
	}
		
	@GET
	@Path("/sampleobject/")
	@Produces(MediaType.APPLICATION_JSON)
	@PayloadConverter("com.netflix.niws.XStreamPayloadConverter")
	public Response getXStreamJsonMarshalledResponse(@Context Request request, @Context HttpHeaders hh) {
		MultivaluedMap<String,String> headerParams = hh.getRequestHeaders();
		 String accept = headerParams.getFirst ("Accept");
		 System.out.println("Accept:" + accept);
		 return obtainSampleObject();
	}
	
	/**
	 * Returns the object itself with status 200; the serializer is chosen by the calling method's
	 * annotations and media type.
	 */
	private Response obtainSampleObject() {
		 SampleObject so = new SampleObject();
			so.setName("My Sample Object");
			Set<SampleObjectItem> sois = new HashSet<SampleObjectItem>();
			for (int i = 0; i < 2; i++) {
				SampleObjectItem soi = new SampleObjectItem();
				soi.setItemName("Sample Object Item:" + i);
				sois.add(soi);
			}
			so.setSampleObjectItems(sois);
			
			
			Response.ResponseBuilder resp = Response.ok(so);
			
			return resp.build();
	}

	/**
	 * Returns the sample object as XML.
	 */
	@GET
	@Path("/sampleobject.xml")
	@Produces(MediaType.APPLICATION_XML)
	@PayloadConverter("com.netflix.niws.XStreamPayloadConverter")
	public Response getSampleObjectAsXml(@Context HttpHeaders hh) {
		// Serves the same object at a path ending in ".xml" with only XML produced, so the Accept
		// header is logged but is not needed to choose the method.
		MultivaluedMap<String,String> headerParams = hh.getRequestHeaders();
		 String accept = headerParams.getFirst ("Accept");
		 System.out.println("Accept:" + accept);
		return obtainSampleObject();
	}
	

}
