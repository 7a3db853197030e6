package com.netflix.cryptexclient.remote.configurator;

import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;

/**
 * Allows an object to interrogate the RestClient and configure it based on a need outside of properties
 */
public interface CryptexRestClientAdapterPostConfigurator {
	/**
	 * Declares no checked exceptions; implementations must wrap failures as unchecked ones.
	 */
	public void postConfigureCryptexRestClientAdapter(CryptexRestClientAdapter adapter);
}
