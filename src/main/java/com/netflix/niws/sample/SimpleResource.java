/*
 * JAX-RS resource at path sampleobject that hands out one shared SampleObject on GET and replaces
 * it with the body of an XML POST. The constructor rebuilds the shared object with the name "My
 * Sample Object (Fresh)" and two items. Because the field is static, each construction overwrites
 * whatever an earlier POST stored. GET prints the Accept header and wraps the current object in a
 * 200 response through obtainSampleObject. Its @PayloadConverter annotation names an XStream
 * payload converter class.
 */
package com.netflix.niws.sample;

import com.netflix.niws.PayloadConverter;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("sampleobject")
public class SimpleResource {
    // shared by all resource instances
    private static SampleObject so;
    
    public SimpleResource()
    {
    	System.out.println("CTOR for SimpleResource");
    	so = new SampleObject();
        so.setName("My Sample Object (Fresh)");
        Set<SampleObjectItem> sois = new HashSet<SampleObjectItem>();
        for (int i = 0; i < 2; i++)
        {
            SampleObjectItem soi = new SampleObjectItem();
            soi.setItemName("Sample Object Item:" + i);
            sois.add(soi);
        }
        so.setSampleObjectItems(sois);
    }
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @PayloadConverter("com.netflix.niws.XStreamPayloadConverter")
    public Response getXStreamResponse(@Context Request request,@Context HttpHeaders hh) {
        MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
        String accept = headerParams.getFirst("Accept");
        System.out.println("Accept:"+accept);
        return obtainSampleObject();
    }

    @POST
    @Consumes({ "application/xml" })
    public void postSampleObject(@Context Request request,@Context HttpHeaders hh,SampleObject soIn) {
        
    	MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
        String accept = headerParams.getFirst("Accept");
        System.out.println("Accept:"+accept);
        
        System.out.println("SampleObject sent to server:"+soIn);
        so = soIn;
    }

    private Response obtainSampleObject() {
        // Response.ok gives status 200 with the current shared object as the entity.
        Response.ResponseBuilder resp = Response.ok(so);
        return resp.build();
    }
}
