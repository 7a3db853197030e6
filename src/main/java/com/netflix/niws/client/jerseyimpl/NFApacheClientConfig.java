/*
 * Jersey client config for the Apache client that lazily creates the HTTP state. getState returns
 * the ApacheHttpClientState stored under the HTTP-state property, creating and storing one on the
 * first call so that later calls return the same object.
 */
package com.netflix.niws.client.jerseyimpl;

import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.ApacheHttpClientState;

import java.util.Map;

public class NFApacheClientConfig extends DefaultClientConfig implements
		ApacheHttpClientConfig {

	@Override
	public ApacheHttpClientState getState() {
		Map<String,Object> props = getProperties();
		ApacheHttpClientState state  = (ApacheHttpClientState) props.get(ApacheHttpClientConfig.PROPERTY_HTTP_STATE);
		if(state == null){
			state = new ApacheHttpClientState();
			props.put(ApacheHttpClientConfig.PROPERTY_HTTP_STATE, state);
		}
		return state;
	}
	
	
	/**
	 * A missing entry reads as false; a non-Boolean value throws ClassCastException.
	 */
	public boolean getPropertyAsFeature(String name) {
	        Boolean v = (Boolean)getProperties().get(name);
	        return (v != null) ? v : false;
	    }


}
