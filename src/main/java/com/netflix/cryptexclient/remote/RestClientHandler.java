/*
 * Holds one CryptexRestClientAdapter per KeySensitivity, assembled through the nested Builder and
 * then looked up by sensitivity or shut down together. The builder and the handler it builds work
 * on one shared map.
 */
package com.netflix.cryptexclient.remote;

import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

public class RestClientHandler {
	private static final ILog logger = LogManager.getLogger(RestClientHandler.class);
	final Map<KeySensitivity, CryptexRestClientAdapter> keyMap;

	public static class Builder {
		private final Map<KeySensitivity, CryptexRestClientAdapter> workingMap;

		public Builder() {
			workingMap = new HashMap<KeySensitivity, CryptexRestClientAdapter>();
		}

		private Builder(Map<KeySensitivity, CryptexRestClientAdapter> workingMap) {
			this.workingMap = workingMap;
		}

		/**
		 * Throws IllegalArgumentException if the sensitivity already has an adapter. The returned
		 * Builder wraps the same map, so registrations through either builder all reach build().
		 */
		public Builder register(KeySensitivity sensitivity, CryptexRestClientAdapter initializedAdapter) {
			if (workingMap.containsKey(sensitivity)) {
				throw new IllegalArgumentException(sensitivity.name() + " already registered");
			}
			workingMap.put(sensitivity, initializedAdapter);
			return new Builder(workingMap);
		}

		public RestClientHandler build() {
			return new RestClientHandler(workingMap);
		}
	}

	private RestClientHandler(Map<KeySensitivity, CryptexRestClientAdapter> keyMap) {
		this.keyMap = keyMap;
	}

	/**
	 * Returns null for a sensitivity that was never registered, as HashMap.get does.
	 */
	public CryptexRestClientAdapter getAdapterForSensitivity(KeySensitivity sensitivity) {
		return keyMap.get(sensitivity);
	}

	/**
	 * Shuts down each adapter's rest client in turn; an exception from one is logged and the loop
	 * goes on, so the remaining clients are still shut down.
	 */
	public void shutdown() {
		for (CryptexRestClientAdapter next : keyMap.values()) {
			try {
				next.getRestClient().shutdown();
			} catch (Exception e) {
				logger.warn("Exception shutting down rest client: " + next.getRestClient().getRestClientName(), e);
			}
		}
	}

}
