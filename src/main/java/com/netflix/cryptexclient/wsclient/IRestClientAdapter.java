package com.netflix.cryptexclient.wsclient;

import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

/** 
 * adapter class for restclient.
 */
public interface IRestClientAdapter {

	/**
	 * Perform a GET request.
	 * @param requestURI
	 * @param queryParams
	 * @return the client response
	 * @throws NIWSClientException
	 */
	IClientResponse get(URI requestURI,
			NFMultivaluedMap<String, String> queryParams)
			throws NIWSClientException;

	/**
	 * Perform a POST request.
	 * @param requestURI
	 * @param formParams
	 * @return the client response
	 * @throws NIWSClientException
	 */
	IClientResponse post(URI requestURI,
			MultivaluedMap<String, String> formParams)
			throws NIWSClientException;

	/**
	 * get underlying rest client
	 * @return the underlying rest client
	 */
	RestClient getRestClient();
}
