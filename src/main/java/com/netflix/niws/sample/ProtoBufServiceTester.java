/*
 * Starts an embedded HTTP server on localhost port 9748 and loads it with ten concurrent client
 * threads, each fetching a protocol-buffer user profile twenty times. main calls setUp to
 * configure commons-logging, starts the server, and then calls runClients, which starts every
 * thread and joins them all before printing DONE. Each thread runs ProtoBufServiceClient. It
 * builds a GET that asks for application/x-protobuf, sends it through invokeNiwsService and the
 * RestClient from RestClientFactory, and decodes a 200 body into a UserProfileProto. The server is
 * stopped only after a fixed 20-second pause in main's finally block.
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

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class ProtoBufServiceTester 
{
    /**
     * Only sets system properties, so it has to run before commons-logging is first used to take
     * effect; the wire and httpclient loggers are raised to error level, which hides their
     * lower-level output.
     */
    public static void setUp()
    {
    	System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
    	System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
    	System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "error");
    	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "error");
    }
    
    public void runClients()
    {
        try{
        	// Ten threads times the twenty requests each makes in run gives 200 GETs in total
        	// against the server.
        	int numberOfConcurrentThreads = 10;
        	Thread[] threadPool = new Thread[numberOfConcurrentThreads];
        	for (int i = 0; i < numberOfConcurrentThreads; i++)
        	{
        		threadPool[i] = new Thread(new ProtoBufServiceClient());
        		threadPool[i].start();
        	}
        	// Joining in a second loop lets all ten threads run at once; joining inside the start
        	// loop would run them one after another.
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
            server = HttpServerFactory.create( "http://localhost:9748/" );
	        server.start();

	        ProtoBufServiceTester sst = new ProtoBufServiceTester();
        	sst.runClients();
	    } catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	// Runs whether the clients finished or an exception was printed, so the server lives
	    	// 20 more seconds; stop(0) then closes it without waiting for open exchanges.
	    	Thread.sleep(20000);
            // server stays null when create throws, and then there is nothing to stop.
            if (server != null)
            {
                server.stop(0);
            }
	    }
    }
    
    
    /**
     * Non-static inner class, so each instance is tied to the tester that runClients creates; one
     * instance serves one thread.
     */
    private class ProtoBufServiceClient implements Runnable
    {
        public void sendRecvJaxRSServiceUsingProtoBuf() throws IOException
        {
        	
        	UserProfileHolder.UserProfileProto up = null;
        	String baseUrl = "http://localhost:9748";
        	RestClient.Verb v = RestClient.Verb.GET;
        	String resource = "/protobuf/";
        	
        	NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String,String>();
            headers.add("Accept","application/x-protobuf");
            // Per-request override passed to execute as overriddenClientConfig: 10000 ms to
            // connect and 30000 ms to read.
            NiwsClientConfig nc = new NiwsClientConfig();
            nc.setProperty(NiwsClientConfig.NiwsClientConfigKey.ConnectTimeout, 10000);
            nc.setProperty(NiwsClientConfig.NiwsClientConfigKey.ReadTimeout, 30000);
        	URI theUrl = null;
        	try {
				theUrl = new URI(baseUrl + resource);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			IClientResponse response = invokeNiwsService(v,theUrl,headers,null,nc,null,null);
			// invokeNiwsService yields null when execute threw, so there is no status to read and
			// nothing to release.
			if (response == null) return;
        	if (response.getStatus()==200)
        	{
        	try {
				// When decoding throws, the exception is printed and up stays null, so null is
				// what gets printed below.
				up = response.getEntity(UserProfileHolder.UserProfileProto.class);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NIWSClientException e) {
				e.printStackTrace();
			}

        	NFMultivaluedMap<String,String> responseHeaders = response.getHeaders();
        	System.out.println("NIWS reponse headers");
        	System.out.println(responseHeaders);
        	System.out.println("UserProfileProto obtained from " + resource);
        	System.out.println(up);
        	}
        	else
        	{
               System.out.println("error while executing + " + baseUrl + resource);
        	}

        	// Reached from both the 200 branch and the error branch, so every non-null response is
        	// released after use.
        	response.releaseResources();
        	
        }    

    		/**
    		 * Only logs. It returns null when execute throws IllegalArgumentException or
    		 * NIWSClientException, because both are caught and printed. Statuses of 400 and above
    		 * are logged as errors.
    		 */
    		private IClientResponse invokeNiwsService(
                    RestClient.Verb verb, URI theUrl,
                    NFMultivaluedMap<String, String> headers,
                    NFMultivaluedMap<String, String> params,
                    NiwsClientConfig overriddenClientConfig,
                    Object requestEntity,
                    Object loadBalancerKey)
        {
        	// A client is fetched from the factory on each call rather than kept by the thread.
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
			try {
			// Twenty sequential requests per thread; an exception escaping any one of them ends
			// this thread's loop early but leaves the other threads running.
			for (int i = 0; i < 20; i++)
			{
				sendRecvJaxRSServiceUsingProtoBuf();
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
}
