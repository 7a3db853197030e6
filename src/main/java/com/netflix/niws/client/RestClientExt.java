/*
 * Static helpers that hand out the underlying Jersey and Apache HTTP clients of a RestClient.
 */
package com.netflix.niws.client;

import com.google.common.base.Preconditions;
import com.sun.jersey.api.client.Client;

import org.apache.commons.httpclient.HttpClient;

/**
 * Some helper methods for RestClient
 * @see RestClient
 *
 */
public class RestClientExt {
	
	public static Client getJerseyClient(RestClient rc) {
		return rc.getRestClient();
	}
	
	public static HttpClient getApacheHttpClient(RestClient rc) {
		return rc.getApacheHttpClient();
	}

	public static org.apache.http.client.HttpClient getApacheHttpClient4(RestClient rc) {
		// Throws IllegalArgumentException with this message when rc is not an
		// HttpClient4BasedRestClient, before the cast can fail.
		Preconditions.checkArgument(rc instanceof HttpClient4BasedRestClient, "rest client is not HttpClient4 based");
		return ((HttpClient4BasedRestClient) rc).getApacheHttpClient4();
	}

}
