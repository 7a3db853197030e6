/*
 * Describes one outgoing call: the verb and URI are fixed at construction, and the other fields
 * are filled in through setters that return this, so calls chain, e.g. new Request(verb,
 * uri).setHeaders(h).setLoadBalancerKey(k). The fields are package-private, so code in the same
 * package can read them directly as well as through the getters.
 */
package com.netflix.niws.client;

import com.netflix.tracing.RequestTrace;

import java.net.URI;

public class Request {
	RestClient.Verb verb;
	URI theUrl;
	NFMultivaluedMap<String,String> headers;
	NFMultivaluedMap<String,String> params;
	NiwsClientConfig overriddenClientConfig;
	Object  requestEntity;
	Object loadBalancerKey;
	RequestTrace requestTrace;
	
	/**
	 * Only verb and URI are set here; headers, params, config override, entity, load balancer key
	 * and trace stay null until their setters run.
	 */
	public Request(RestClient.Verb verb, URI theUrl) {
		this.verb = verb;
		this.theUrl = theUrl;
	}

	public RestClient.Verb getVerb() {
		return verb;
	}

	public URI getTheUrl() {
		return theUrl;
	}

	public NFMultivaluedMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Stores the given map reference as is, so later changes to that map are seen by this request.
	 */
	public Request setHeaders(NFMultivaluedMap<String, String> headers) {
		this.headers = headers;
		return this;
	}

	public NFMultivaluedMap<String, String> getParams() {
		return params;
	}

	public Request setParams(NFMultivaluedMap<String, String> params) {
		this.params = params;
		return this;
	}

	public NiwsClientConfig getOverriddenClientConfig() {
		return overriddenClientConfig;
	}

	public Request setOverriddenClientConfig(
			NiwsClientConfig overriddenClientConfig) {
		this.overriddenClientConfig = overriddenClientConfig;
		return this;
	}

	public Object getRequestEntity() {
		return requestEntity;
	}

	public Request setRequestEntity(Object requestEntity) {
		this.requestEntity = requestEntity;
		return this;
	}

	public Object getLoadBalancerKey() {
		return loadBalancerKey;
	}

	public Request setLoadBalancerKey(Object loadBalancerKey) {
		this.loadBalancerKey = loadBalancerKey;
		return this;
	}

	public RequestTrace getRequestTrace() {
		return requestTrace;
	}

	public Request setRequestTrace(RequestTrace requestTrace) {
		this.requestTrace = requestTrace;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Writes all eight fields as name=value pairs in declaration order; StringBuilder.append
		// prints an unset field as "null".
		sb.append("{verb=").append(verb).append(",uri=").append(theUrl).append(",headers=").append(headers).append(",params=").append(params)
		  .append(",overriddenClientConfig=").append(overriddenClientConfig).append(",requestEntity=").append(requestEntity).append(",loadBalancerKey=")
		  .append(loadBalancerKey).append(",requestTrace=").append(requestTrace);	
		return sb.toString();
	}
	
	
	

}
