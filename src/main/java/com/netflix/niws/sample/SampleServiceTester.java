/*
 * Starts an embedded HTTP server on localhost port 9998 and runs ten concurrent
 * SampleServiceClient threads against it. main configures logging and starts the server, and
 * runClients starts and joins the threads before printing DONE; the server is stopped after a
 * 20-second pause. Each thread's run makes five GET calls and then one POST, in a fixed order. The
 * text endpoint is read with a plain Jersey client and decoded with XStream, while the error,
 * custom-converter, XML, JSON and POST calls go through invokeNiwsService and the NIWS RestClient.
 * A further method reads JSON through commons HttpClient and a Jettison-backed XStream driver, and
 * both XStream readers are limited by restrictToSampleTypes before decoding.
 */
package com.netflix.niws.sample;

import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.xstream.XmlFriendlyJettisonMappedXmlDriver;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

public class SampleServiceTester 
{
    public static void setUp()
    {
    	// Must run before commons-logging is first used; the wire and httpclient loggers are set
    	// to error level, which keeps their lower-level output off the console.
    	System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
    	System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
    	System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "error");
    	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "error");
    }
    
    public void runClients()
    {
        try{
        	// Ten threads, each making the six calls in run once, gives sixty requests in total.
        	int numberOfConcurrentThreads = 10;
        	Thread[] threadPool = new Thread[numberOfConcurrentThreads];
        	for (int i = 0; i < numberOfConcurrentThreads; i++)
        	{
        		threadPool[i] = new Thread(new SampleServiceClient());
        		threadPool[i].start();
        	}
        	// Joining only after every thread has started lets all ten run concurrently.
        	for (int i = 0; i < numberOfConcurrentThreads; i++)
        	{
        		threadPool[i].join();
        	}
        }
        catch (InterruptedException e)
        {
        	e.printStackTrace();
        }

        System.out.println("DONE!!!!!!!!!!!!!!!!!!!!");
        
    }
    
    public static void main( String[] args ) throws Exception
    {
        HttpServer server = null;
        try {
	        setUp();
            //create the httpserver to service sample jax-rs w/xstream payload(not required by client)
            server = HttpServerFactory.create( "http://localhost:9998/" );
	        server.start();

	        SampleServiceTester sst = new SampleServiceTester();
        	sst.runClients();
	    } catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	// Runs after success or failure, so the server stays up 20 more seconds before stop(0)
	    	// closes it without waiting.
	    	Thread.sleep(20000);
            if (server != null)
            {
                server.stop(0);
            }
	    }
    }
    
    
    /**
     * One instance per thread; run fixes the order of its calls.
     */
    private class SampleServiceClient implements Runnable
    {
        public void sendRecvJaxRSService() throws IOException
        {
            // A new Jersey client is built on each call; the body is read as a raw String so that
            // XStream, not Jersey, turns it into a SampleObject.
            ClientConfig cc = new DefaultClientConfig();
            Client c = Client.create(cc);
            WebResource xResource 
                = c.resource("http://localhost:9998/jaxrs/sampleobject/_text");
            String xml = xResource.get(String.class);
            XStream xstream = new XStream();
            // Must come before fromXML, because the type permissions only govern reads made after
            // they are added.
            restrictToSampleTypes(xstream);
            // If the root element maps to another allowed type, the cast throws
            // ClassCastException, which run catches, skipping this thread's remaining calls.
            SampleObject so = (SampleObject) xstream.fromXML(xml);
            
            // Re-marshals the decoded object only to print what was read.
            String sampleObjectXML = xstream.toXML(so); 
            System.out.println("SampleObject unmarshalled:");
            System.out.println(sampleObjectXML);
        }    

        /**
         * Adding NoTypePermission.NONE first clears every type the instance allowed before. Null
         * and the primitive types with their wrappers are then reopened, along with exactly the
         * four listed classes. A payload that names any other class makes fromXML throw a
         * ForbiddenClassException.
         */
        private void restrictToSampleTypes(XStream xstream)
        {
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            // HashSet matches the Set implementation the sample code builds for the items field.
            xstream.allowTypes(new Class[] {
                    SampleObject.class, SampleObjectItem.class, HashSet.class, String.class });
        }
        
        /**
         * Expects the endpoint to fail: any non-200 status is reported as the expected outcome,
         * and a 200 as unexpected.
         */
        public void sendRecvJaxRSErrorService() throws IOException
        {
        	String baseUrl = "http://localhost:9998";
        	RestClient.Verb v = RestClient.Verb.GET;
        	String resource = "/jaxrs/sampleobject/error";
        	URI theUrl = null;
        	try {
				theUrl = new URI(baseUrl + resource);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			IClientResponse response = invokeNiwsService(v,theUrl,null,null,null,null,null);
			// A null response means execute threw and the error was already printed.
			if (response == null) return;
        	if (response.getStatus()==200)
        	{
        	   System.out.println("reponse says success (it should not)");
        	}
        	else
        	{
                System.out.println("error obtained succesfully");
        	}

        	response.releaseResources();
        }    
        
        /**
         * Sends no Accept header, unlike the XML and JSON calls. getEntity may throw
         * NIWSClientException, which this method declares instead of catching, so it reaches run
         * and ends the thread's remaining calls.
         */
        public void sendRecvJaxRSNiwsService() throws IOException, NIWSClientException
        {
        	String baseUrl = "http://localhost:9998";
        	RestClient.Verb v = RestClient.Verb.GET;
        	String resource = "/jaxrs/sampleobject/_testResponseWithCustomPayloadConverter";
        	URI theUrl = null;
        	try {
				theUrl = new URI(baseUrl + resource);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			IClientResponse response = invokeNiwsService(v,theUrl,null,null,null,null,null);
			if (response == null) return;
        	if (response.getStatus()==200)
        	{
        	// Decodes the body into a SampleObject, whose toString output is printed below.
        	SampleObject so =  response.getEntity(SampleObject.class);
        	NFMultivaluedMap<String,String> responseHeaders = response.getHeaders();
        	System.out.println("NIWS reponse headers");
        	System.out.println(responseHeaders);
        	System.out.println("SampleObject obtained from " + resource);
        	System.out.println(so);
        	}
        	else
        	{
               System.out.println("error while executing + " + baseUrl + resource);
        	}

        	response.releaseResources();
        }    
        
        public void sendRecvJaxRSServiceWithXMLPayload() throws IOException, NIWSClientException
        {
        	String baseUrl = "http://localhost:9998";
        	RestClient.Verb v = RestClient.Verb.GET;
        	String resource = "/jaxrs/sampleobject/";
        	NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String,String>();
            // Asks for XML; sendRecvJaxRSServiceWithJSONPayload sends the same GET and differs
            // only in this header.
            headers.add("Accept","application/xml");
        	URI theUrl = null;
        	try {
				theUrl = new URI(baseUrl + resource);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			IClientResponse response = invokeNiwsService(v,theUrl,headers,null,null,null,null);
			if (response == null) return;
        	if (response.getStatus()==200)
        	{
        	SampleObject so =  response.getEntity(SampleObject.class);
        	NFMultivaluedMap<String,String> responseHeaders = response.getHeaders();
        	System.out.println("NIWS reponse headers");
        	System.out.println(responseHeaders);
        	System.out.println("SampleObject obtained from " + resource);
        	System.out.println(so);
        	}
        	else
        	{
               System.out.println("error while executing + " + baseUrl + resource);
        	}

        	response.releaseResources();
        }    
        
        public void sendRecvJaxRSServiceWithJSONPayload() throws IOException, NIWSClientException
        {
        	String baseUrl = "http://localhost:9998";
        	RestClient.Verb v = RestClient.Verb.GET;
        	String resource = "/jaxrs/sampleobject/";
        	NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String,String>();
            // Same request as the XML call, but with an Accept header of application/json.
            headers.add("Accept","application/json");
        	URI theUrl = null;
        	try {
				theUrl = new URI(baseUrl + resource);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			IClientResponse response = invokeNiwsService(v,theUrl,headers,null,null,null,null);
			if (response == null) return;
        	if (response.getStatus()==200)
        	{
        	SampleObject so =  response.getEntity(SampleObject.class);
        	NFMultivaluedMap<String,String> responseHeaders = response.getHeaders();
        	System.out.println("NIWS reponse headers");
        	System.out.println(responseHeaders);
        	System.out.println("SampleObject obtained from " + resource);
        	System.out.println(so);
        	}
        	else
        	{
               System.out.println("error while executing + " + baseUrl + resource);
        	}

        	response.releaseResources();
        }    
        
    	/**
    	 * Builds a SampleObject with two items named "Sample Object Item:0" and "Sample Object
    	 * Item:1" and POSTs it as XML. It returns the object it sent, not anything read back, and
    	 * returns null when invokeNiwsService yields no response.
    	 */
    	public SampleObject postSampleObject() throws NIWSClientException
    	{
    		SampleObject so = null;
        	String baseUrl = "http://localhost:9998";
        	RestClient.Verb v = RestClient.Verb.POST;
        	String resource = "/sampleobject/";
            NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String,String>();
            headers.add("Content-Type","application/xml");
            // Sent as an ordinary request header naming the same converter class that
            // SimpleResource's GET names in its @PayloadConverter annotation.
            headers.add("x-netflix-niws-payloadconverter","com.netflix.niws.XStreamPayloadConverter");
    		so = new SampleObject();
    		so.setName("My Sample Object - That I put");
    		Set<SampleObjectItem> sois = new HashSet<SampleObjectItem>();
    		for (int i = 0; i < 2; i++)
    		{
    			SampleObjectItem soi = new SampleObjectItem();
    			soi.setItemName("Sample Object Item:" + i);
    			sois.add(soi);
    		}
    		so.setSampleObjectItems(sois);
        	URI theUrl = null;
        	try {
				theUrl = new URI(baseUrl + resource);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// so is sent as the request entity, and the Content-Type header above marks it as XML.
			IClientResponse response = invokeNiwsService(v,theUrl,headers,null,null,so,null);
			if (response == null) return null;
        	// Any status below 400 counts as accepted, which covers the 204 the void POST handler
        	// produces.
        	if (response.getStatus() < 400)
        	{
        	   NFMultivaluedMap<String,String> responseHeaders = response.getHeaders();
            	System.out.println("NIWS reponse headers");
            	System.out.println(responseHeaders);
               // Any body is read as a plain Object and thrown away, so only the status and
               // headers matter to this method.
               if (response.hasEntity())
               {
                   response.getEntity(Object.class);
               }
        	}
        	else
        	{
               System.out.println("error while executing + " + baseUrl + resource);
        	}

        	response.releaseResources();
        	
        	return so;
    	}
    	
        /**
         * Uses commons HttpClient instead of the NIWS client; XmlFriendlyJettisonMappedXmlDriver
         * lets XStream read the JSON body as if it were XML, and the same type restriction
         * applies.
         */
        public void sendRecvJaxRSXStreamJSONServiceUsingHttpClient() throws IOException
        {
        	  HttpClient httpClient = new HttpClient();
        	  GetMethod getRequest = new GetMethod("http://localhost:9998/jaxrs/sampleobject/");
        	  getRequest.addRequestHeader("Accept", "application/json");
        	  try {
        	   httpClient.executeMethod(getRequest);
        	   BufferedReader in = new BufferedReader(
        	     new InputStreamReader(getRequest.getResponseBodyAsStream()));
               System.out.println("NIWS xstream reponse says success");
        	   XStream xstream = new XStream(new XmlFriendlyJettisonMappedXmlDriver());
        	   restrictToSampleTypes(xstream);
               SampleObject so = (SampleObject) xstream.fromXML(in);
        	   Header[] headers = getRequest.getResponseHeaders();
               System.out.println("NIWS xstream reponse headers");

        	   // Prints every response header as name:value.
        	   for (Header header: headers)
        	   {
        		   System.out.println(header.getName() + ":" + header.getValue());
        	   }
        	   System.out.println("SampleObject");
               System.out.println(so);

        	  } catch (HttpException e) {
        	   e.printStackTrace();
        	  } catch (IOException e) {
        	   e.printStackTrace();
        	  }finally {
        	   // Returns the connection whether decoding succeeded or threw.
        	   getRequest.releaseConnection();
        	  }
        	 }
                	
    	
    		/**
    		 * Only logs, like the protobuf tester's version. It returns null when execute throws
    		 * one of the two caught exceptions, and statuses of 400 and above are logged as
    		 * errors.
    		 */
    		private IClientResponse invokeNiwsService(
                    RestClient.Verb verb, URI theUrl,
                    NFMultivaluedMap<String, String> headers,
                    NFMultivaluedMap<String, String> params,
                    NiwsClientConfig overriddenClientConfig,
                    Object requestEntity,
                    Object loadBalancerKey)
        {
        	// A client is fetched from the factory on each call, and the request is logged before
        	// it is sent.
        	RestClient rc = RestClientFactory.getClient();
            IClientResponse response = null;
            try {
        	System.out.println("-------------");
        	System.out.println("Invoking NIWS Service:" + verb + ":" + theUrl.toString());
        	System.out.println("-------------");
            response = rc.execute(verb,theUrl, headers, params, overriddenClientConfig, requestEntity, loadBalancerKey);
            if (response.getStatus() < 400)
            {
               System.out.println("NIWS reponse says success");
            }
            else
            {
               System.out.println("error while executing > " + theUrl.toString());
            }
            
            
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NIWSClientException e) {
			e.printStackTrace();
		}
    	return response;
        }    	
    	
        
		@Override
		public void run() {
			// The first exception printed here skips every later call for this thread, including
			// postSampleObject.
			try {
				sendRecvJaxRSService();
				sendRecvJaxRSErrorService();
				sendRecvJaxRSNiwsService();
				sendRecvJaxRSServiceWithXMLPayload();
				sendRecvJaxRSServiceWithJSONPayload();
				postSampleObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
    }
}
