/*
 * Starts an embedded Jersey HTTP server on localhost:9977 and then calls it through the NIWS
 * RestClient: a GET of /sampleobject/, a POST of a freshly built SampleObject, then a second GET.
 * Both request methods build the URI and headers and hand off to invokeNiwsService. That method
 * gets the client from RestClientFactory, runs the request and returns the response, or null if
 * the client threw. Each caller checks the status, reads what it needs and then releases the
 * response's resources. setUp must run before any client is created, so main calls it first.
 */
package com.netflix.niws.sample;

import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

public class SimpleResourceTest {
    /**
     * Points commons-logging at SimpleLog with timestamps and drops HttpClient's wire and library
     * logging to error level. Because these are JVM-wide system properties, they must be set
     * before logging is first used.
     */
    public static void setUp() {
        System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog"); 
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true"); 
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire","error");  
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient","error");         
    }
    
    /**
     * Only status 200 yields an object. Any other status, or a null response from
     * invokeNiwsService, leaves the result null.
     */
    public SampleObject getSampleObject() throws NIWSClientException {
        SampleObject so=null;

        String baseUrl = "http://localhost:9977";

        RestClient.Verb v = RestClient.Verb.GET;

        String resource = "/sampleobject/";


        NFMultivaluedMap<String,String> headers = new NFMultivaluedMap<String,String>();
        // Asks the server for XML, which getEntity below must be able to unmarshal into
        // SampleObject.
        headers.add("Accept", "application/xml");

        URI theUrl = null;
        try {
            theUrl = new URI(baseUrl+resource);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        IClientResponse response = invokeNiwsService(RestClient.Verb.GET, theUrl,
                headers, null , null, null, null);
        if (response == null) {
            return null;
        }

        if (response.getStatus() == 200) {
            // getEntity converts the response body into a SampleObject.
            so = response.getEntity(SampleObject.class);
            NFMultivaluedMap<String,String> r = response.getHeaders();
            System.out.println("NIWS reponse headers");
            System.out.println(r);
            System.out.println("SampleObject obtained from " + resource);
            System.out.println(so);
        } else {
            System.out.println("error while executing + " + baseUrl+resource);
        }
        // Runs on both the success and error branches so the response is released before
        // returning; the early null return has nothing to release.
        response.releaseResources();
        return so;
    }
    
    public SampleObject postSampleObject() throws NIWSClientException {
        SampleObject so=null;

        String baseUrl = "http://localhost:9977";

        RestClient.Verb v = RestClient.Verb.GET;

        String resource = "/sampleobject/";


        NFMultivaluedMap<String,String> headers = new NFMultivaluedMap<String,String>();
        headers.add("Content-Type", "application/xml");
        // A fully qualified class name passed to the client as a request header next to the
        // entity.
        headers.add("x-netflix-niws-payloadconverter","com.netflix.niws.XStreamPayloadConverter");

        so = new SampleObject();
        so.setName("My Sample Object - That I put");
        
        Set<SampleObjectItem> sois = new HashSet<SampleObjectItem>();
        for (int i=0;i<2;i++) {
            SampleObjectItem soi = new SampleObjectItem();
            soi.setItemName("Sample Object Item:"+i);
            sois.add(soi);
        }
        so.setSampleObjectItems(sois);

        URI theUrl = null;
        try {
            theUrl = new URI(baseUrl+resource);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        IClientResponse response = invokeNiwsService(RestClient.Verb.POST, theUrl,
                headers, null , null, so, null);
        if (response == null) {
            return null;
        }

        // Any status below 400 is accepted, as in invokeNiwsService, so 201 or 204 pass. The
        // method returns the object it sent, not what came back.
        if (response.getStatus() < 400) {
            NFMultivaluedMap<String,String> r = response.getHeaders();
            System.out.println("NIWS reponse headers");
            System.out.println(r);
            if (response.hasEntity()) {
                // The body is read as a plain Object, and the value is not used afterwards.
                Object receivedObject = response.getEntity(Object.class);
            }
        } else {
            System.out.println("error while executing + " + baseUrl+resource);
        }
        response.releaseResources();
        return so;
    }
    
    /**
     * params, overriddenClientConfig and loadBalancerKey are passed straight to execute; both
     * callers pass null for them. A response with status 400 or above is still returned, only
     * logged, so callers must check the status themselves.
     */
    private IClientResponse invokeNiwsService(RestClient.Verb verb, URI theUrl,
            NFMultivaluedMap<String, String> headers,
            NFMultivaluedMap<String, String> params,
            NiwsClientConfig overriddenClientConfig, Object requestEntity,
            Object loadBalancerKey) {
        RestClient rc = RestClientFactory.getClient();

        //Invoke NIWS Service
        IClientResponse response = null;
        try {
            System.out.println("-------------");
            System.out.println("Invoking NIWS Service:"+verb+":"+theUrl.toString());
            System.out.println("-------------");
            // Returns null from this method only when execute throws IllegalArgumentException or
            // NIWSClientException, because response keeps its initial null.
            response = rc.execute(verb, theUrl, headers, params, overriddenClientConfig, requestEntity, loadBalancerKey );
            if (response.getStatus() < 400) {
                System.out.println("NIWS reponse says success");
            } else {
                System.out.println("error while executing > " + theUrl.toString());

            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NIWSClientException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sequence: configure logging, start the server, GET, POST, then GET again, so the second GET
     * shows the server's state after the POST.
     */
    public static void main(String[] args) throws Exception {
        HttpServer server=null;
        try {
            SimpleResourceTest.setUp();

            /* Create an HTTP server that will run the SimpleResource */
        	server = HttpServerFactory.create("http://localhost:9977/");
            server.start();

            SimpleResourceTest srt = new SimpleResourceTest();
            SampleObject so = srt.getSampleObject();
            SampleObject postSO = srt.postSampleObject();
            so = srt.getSampleObject();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs even when an exception was caught: 2,000,000 ms is about 33 minutes, during
            // which the server stays up before it is stopped with no delay.
            Thread.sleep(2000000);
            if (server != null) {
                server.stop(0);
            }
        }
    }


}
