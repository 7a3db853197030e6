/*
 * Implements IRestClientAdapter over one RestClient, passing each GET and POST parameter map
 * through the external credential helper before sending it. A ThirdPartyCryptoException from that
 * helper is turned into an InsufficientPrivilegeException, so callers see an unchecked error
 * instead of the checked crypto one.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.core.extension.ExternalCredentialHelpers;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

public class NdcProxyRestClient implements IRestClientAdapter {

	private RestClient proxyClient;
	
	public NdcProxyRestClient(RestClient proxyClient) {
		this.proxyClient = proxyClient;
	}
	
	@Override
	public IClientResponse get(URI requestURI, NFMultivaluedMap<String, String> params)
			throws NIWSClientException {
		// Add the external credentials to the set of parameters
	    try {
			// A new helper is built on every call, and the same params map is then handed to
			// execute, so whatever the helper adds travels with the GET.
			ExternalCredentialHelpers.newExternalCredentialHelper().addCredentials(params);
		} catch (ThirdPartyCryptoException e) {
			throw new InsufficientPrivilegeException("Missing credentials for HW communication. ",e);
		}
	    
        return proxyClient.execute(RestClient.Verb.GET, requestURI, null,
                params, null, null, null);
	}

	@Override
	public IClientResponse post(URI requestURI,
			MultivaluedMap<String, String> params) throws NIWSClientException {
		// Add the external credentials to the set of parameters
	    try {
	    	// Same step as in get, so POSTs carry whatever the helper adds to the form parameters.
	    	ExternalCredentialHelpers.newExternalCredentialHelper().addCredentials(params);
		} catch (ThirdPartyCryptoException e) {
			throw new InsufficientPrivilegeException("Missing credentials for HW communication. ",e);
		}
	    
		 return proxyClient.post(requestURI, null, params);
	}

	@Override
	public RestClient getRestClient() {
		// Returned so CryptexRestClientAdapter can read this client's keystore and reset its SSL
		// socket factory.
		return proxyClient;
	}

}
