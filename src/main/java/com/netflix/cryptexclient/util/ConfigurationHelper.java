package com.netflix.cryptexclient.util;

import org.apache.commons.configuration.Configuration;

/**
 * A utility class for reacting specifically to properties that are part of an Apache Commons Configuration object. One alternative to using these kinds
 * of objects directly via the <code>ConfigurationManager</code> is to maintain two references to <code>Configuration</code> instances. One being the
 * configuration object that was initially set and another that contains the current properties. The reason for this is sometimes you want to behave
 * differently if a <i>property</i> is set to something other than the initial value that was set at the time the <code>Configuration</code> was loaded.
 * This could arise when the new <code>ConfigurationSource</code> is a remote database or some other medium with a "delay" in which properties could be
 * loaded off of it. Thus, what is loaded at the start of an application may not necessarily be the same as what is initially loaded.
 */
public class ConfigurationHelper {

	private final Configuration originalConfiguration;
	private final Configuration currentConfiguration;

	public ConfigurationHelper(Configuration start, Configuration current) {
		this.originalConfiguration = start;
		this.currentConfiguration = current;
	}

	/**
	 * Given a list of property names, this will scan the original configuration for the specified properties and return true if they are the same value
	 * as the current configuration. We return true when they are the same because we're only interested in checking whether or not a property is now
	 * the default after having NOT been the default initially.
	 *
	 * @param properties
	 */
	public boolean isUsingOriginalConfigurationForProperties(String... properties) {
		String nextProp = "";
		for (int loopCtr = 0; loopCtr < properties.length; loopCtr++) {
			nextProp = properties[loopCtr];
			if (!originalConfiguration.containsKey(nextProp) ||
				!originalConfiguration.getString(nextProp).equals(currentConfiguration.getString(nextProp))) {
				return false;
			}
		}
		return true;
	}
}
