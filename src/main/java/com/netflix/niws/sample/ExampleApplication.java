/*
 * Lists NIWSSampleResource and NIWSProvider as the JAX-RS application's classes;
 * getProviderClasses returns NIWSProvider alone.
 */
package com.netflix.niws.sample;

import com.netflix.niws.NIWSProvider;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ExampleApplication extends Application{

	public Set<Class<?>> getClasses() {
		HashSet<Class<?>> rrcs = new HashSet<Class<?>>();
	        rrcs.add(NIWSSampleResource.class);
	        rrcs.add(NIWSProvider.class);
		return(rrcs);
		
		
	}
	public Set<Class<?>> getProviderClasses() {
		HashSet<Class<?>> rrcs = new HashSet<Class<?>>();
	        rrcs.add(NIWSProvider.class);
		return(rrcs);
		
		
	}

}
