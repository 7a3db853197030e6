/*
 * Passes GET and POST straight to the wrapped RestClient with the caller's parameters unchanged,
 * adding no credentials, unlike NdcProxyRestClient.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Default implementation of restclientdapter; simply delegates calls to the passed in restclient objet
 */
public class SimpleRestClientAdapter implements IRestClientAdapter {

	private RestClient restClient;
	
	public SimpleRestClientAdapter(RestClient client) {
		this.restClient = client;
	}
	@Override
	public IClientResponse get(URI requestURI, NFMultivaluedMap<String, String> params)
			throws NIWSClientException {
        return restClient.execute(RestClient.Verb.GET, requestURI, null,
                params, null, null, null);
	}

	@Override
	public IClientResponse post(URI requestURI,
			MultivaluedMap<String, String> params) throws NIWSClientException {
		 return restClient.post(requestURI, null, params);
	}

	@Override
	public RestClient getRestClient() {
		// Exposes the same instance so CryptexRestClientAdapter can read its keystore and swap its
		// SSL socket factory.
		return restClient;
	}

}
