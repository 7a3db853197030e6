/*
 * Holds HTTP client settings in a Properties map keyed by the NFClientConfigKey constants
 * themselves rather than strings, starting with 100 connections per host. Callers set and read
 * values through the enum-typed accessors, and the two-argument getter falls back to a default
 * when a key is absent.
 */
package com.netflix.http;

import java.util.Properties;

public class NFHttpClientConfig {

	public enum NFClientConfigKey {
	    MaxHttpConnectionsPerHost("MaxHttpConnectionsPerHost"),
	    IsSecure("IsSecure"),
	    GZipPayload("GZipPayload");
	    
		NFClientConfigKey(String configKey) {
			this.configKey = configKey;
		}
		private final String configKey;
		public String key() {
			return configKey;
		}
	}
	
	/**
	 * Keys are enum objects, so the string-based Properties.getProperty(String) does not find
	 * these entries.
	 */
	Properties properties = new Properties();

	public NFHttpClientConfig() {
	    // some sane configurations
	    properties.put(NFClientConfigKey.MaxHttpConnectionsPerHost, 100);
	}
	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		// Replaces the whole map, so the default connection limit is lost unless the new object
		// holds it.
		this.properties = properties;
	}

	public void setProperty(NFClientConfigKey key, Object value) {
	    this.properties.put(key, value);
	}
	
	public Object getProperty(NFClientConfigKey key) {
	    return this.properties.get(key);
	}
	
	public Object getProperty(NFClientConfigKey key, Object defaultVal) {
	    Object val = this.properties.get(key);
	    // Properties rejects null values, so null here means only that the key was never set.
	    if (val == null) {
	        return defaultVal;
	    }
	    return val;
	}
}
