/*
 * Each storage kind supplies, through its constant, factories that build its DataPointer and
 * Location subclasses from JSON or by pairing an existing pointer with a location, plus a flag
 * saying whether it needs staggering. Callers pick the constant and then use these methods
 * polymorphically, so adding a storage kind means adding a constant that implements all four
 * abstract methods.
 */
package com.netflix.hermes.repository;

import com.netflix.config.NetflixConfiguration;
import com.netflix.hermes.data.CassandraDataPointer;
import com.netflix.hermes.data.CompositeDataPointer;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.DataPointer.Location;
import com.netflix.hermes.data.DirectDataPointer;
import com.netflix.hermes.data.LocalResourceDataPointer;
import com.netflix.hermes.data.S3DataPointer;

import org.codehaus.jettison.json.JSONObject;

public enum RepositoryType {
	composite {
		@Override
		public DataPointer newDataPointer(JSONObject jsonObj) {
			return new CompositeDataPointer(jsonObj); 
		}		
		
        // True only when the configured environment is prod; cass and s3 use the same rule, while
        // direct and local always answer false.
        @Override
		public boolean requireStaggering() {
        	if (NetflixConfiguration.getEnvironmentEnum() == NetflixConfiguration.EnvironmentEnum.prod) {
        		return true;
        	} else  {
        		return false;
        	}
		}
        
		@Override
		public Location newLocation(JSONObject jsonObj) {
			return new CompositeDataPointer.Location(jsonObj);
		}

		// The location must be the CompositeDataPointer.Location built by this same constant; a
		// location from another type fails the cast with ClassCastException.
		@Override
		public DataPointer newDataPointer(DataPointer dataPointer, Location location) {
			final CompositeDataPointer.Location compositeLocation = (CompositeDataPointer.Location)location;
			return new CompositeDataPointer(dataPointer, compositeLocation);
		}
	}, 
	direct {
		@Override
		public DataPointer newDataPointer(JSONObject jsonObj) {
			return new DirectDataPointer(jsonObj); 
		}		
		
        // Direct pointers never require staggering, whatever the environment.
        @Override
		public boolean requireStaggering() {
        	return false;
		}
        
		@Override
		public Location newLocation(JSONObject jsonObj) {
			return new DirectDataPointer.Location(jsonObj);
		}

		@Override
		public DataPointer newDataPointer(DataPointer dataPointer, Location location) {
			// As with every constant, a Location belonging to a different type throws
			// ClassCastException here.
			final DirectDataPointer.Location directLocation = (DirectDataPointer.Location)location;
			return new DirectDataPointer(dataPointer, directLocation);
		}
	},
	cass {
		@Override
		public DataPointer newDataPointer(JSONObject jsonObj) {
			return new CassandraDataPointer(jsonObj); 
		}		
		
        @Override
		public boolean requireStaggering() {
        	if (NetflixConfiguration.getEnvironmentEnum() == NetflixConfiguration.EnvironmentEnum.prod) {
        		return true;
        	} else  {
        		return false;
        	}
		}
        
		@Override
		public Location newLocation(JSONObject jsonObj) {
			return new CassandraDataPointer.Location(jsonObj);
		}

		@Override
		public DataPointer newDataPointer(DataPointer dataPointer, Location location) {
			final CassandraDataPointer.Location cassLocation = (CassandraDataPointer.Location)location;
			return new CassandraDataPointer(dataPointer, cassLocation);
		}
	},
	local {
		@Override
		public DataPointer newDataPointer(JSONObject jsonObj) {
			return new LocalResourceDataPointer(jsonObj); 
		}		
		
        @Override
		public boolean requireStaggering() {
        	return false;
		}
        
		@Override
		public Location newLocation(JSONObject jsonObj) {
			return new LocalResourceDataPointer.Location(jsonObj);
		}

		@Override
		public DataPointer newDataPointer(DataPointer dataPointer, Location location) {
			final LocalResourceDataPointer.Location localLocation = (LocalResourceDataPointer.Location)location;
			return new LocalResourceDataPointer(dataPointer, localLocation);
		}
	}, 
	s3 {
		@Override
		public DataPointer newDataPointer(JSONObject jsonObj) {
			return new S3DataPointer(jsonObj); 
		}		
		
        @Override
		public boolean requireStaggering() {
        	if (NetflixConfiguration.getEnvironmentEnum() == NetflixConfiguration.EnvironmentEnum.prod) {
        		return true;
        	} else  {
        		return false;
        	}
		}
        
		@Override
		public Location newLocation(JSONObject jsonObj) {
			return new S3DataPointer.Location(jsonObj);
		}

		@Override
		public DataPointer newDataPointer(DataPointer dataPointer, Location location) {
			final S3DataPointer.Location s3Location = (S3DataPointer.Location)location;
			return new S3DataPointer(dataPointer, s3Location);
		}
	}
	;
	
	/**
	 * Builds a pointer of this constant's concrete DataPointer class from its JSON form.
	 */
	public abstract DataPointer newDataPointer(JSONObject jsonObj);	
	/**
	 * Decides per storage kind whether the operation needs staggering: composite, cass and s3 in
	 * prod only, direct and local never.
	 */
	public abstract boolean requireStaggering();
	/**
	 * Parses a JSON object into this constant's own Location subclass, which is the form the
	 * two-argument newDataPointer expects.
	 */
	public abstract Location newLocation(JSONObject jsonObj);
	/**
	 * Combines an existing pointer with a location; the location's runtime class must match this
	 * constant, or the cast inside throws.
	 */
	public abstract DataPointer newDataPointer(DataPointer dataPointer, Location location) ;
}
