package com.netflix.akmsclient;

public interface Constants {
	/**
	 * Name of the NIWS rest client used to reach the AKMS service
	 */
	public static final String AKMS_REST_CLIENT_NAME = "akmsclient";

	//Following properties configure key refresh and key/trust store lookup for AKMS client

	public static final String KEY_REFRESH_INTERVAL_MILLIS = "com.netflix.akmsclient.key.refresh.interval.millis";
	/**
	 * These are property names only; no value is defined here.
	 */
	public static final String ALWAYS_REFRESH_KEY_PER_DOWNLOAD = "com.netflix.akmsclient.key.always.refresh";
	public static final String SYSTEM_SEARCH_PATH_VAR_PROP = "com.netflix.akmsclient.system.search.path.var";
	public static final String TRUSTSTORE_SEARCH_PATH_PROP = "com.netflix.akmsclient.truststore.search.path";
	public static final String KEYSTORE_SEARCH_PATH_PROP = "com.netflix.akmsclient.keystore.search.path";
	public static final String KEY_STORE_FILE_PROP = "com.netflix.akmsclient.keystore";
	public static final String TRUST_STORE_FILE_PROP = "com.netflix.akmsclient.truststore";
	public static final String KEY_STORE_PASSWORD_PROP = "com.netflix.akmsclient.keystore.password";
	public static final String TRUST_STORE_PASSWORD_PROP = "com.netflix.akmsclient.truststore.password";

	/**
	 * Resolves to "akmsclient.niws.client.SecurePort"; KeyRetrievalRestClientFactory reads it with
	 * a default of 7102.
	 */
	public static final String AKMS_CLIENT_SERVICE_PORT = AKMS_REST_CLIENT_NAME + ".niws.client.SecurePort"; 
	
	/**
	 * Following are parameter properties that need to send over http request
	 */
	public static final String HTTP_PARAM_KEY_SET_NAME = "keySetName";
	/**
	 * Names of request parameters, not property keys; changing them changes what the service
	 * receives.
	 */
	public static final String HTTP_PARAM_APP_ID = "appId";
}
