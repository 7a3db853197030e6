/*
 * Builds and caches one process-wide NIWS rest client for the AKMS service, set up for HTTPS with
 * the trust and key stores found for an account. getRestClient registers the client from
 * properties, then loadKeyAndTrustStore resolves the store URLs and passwords, builds an SSL
 * context factory and installs it. The client is cached only after that succeeds, and later calls
 * return it whatever account they pass.
 */
package com.netflix.akmsclient;

import com.google.common.base.Preconditions;
import com.netflix.akmsclient.https.AccountKeyStoreFinder;
import com.netflix.akmsclient.https.IKeyStoreFinder;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.niws.client.ssl.factory.ClientSslSocketFactoryException;
import com.netflix.niws.client.ssl.factory.URLSslContextFactory;

import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * A singleton factory which holds the NIWS rest client
 */
public class KeyRetrievalRestClientFactory {

	private static final ILog LOGGER = LogManager.getLogger(KeyRetrievalRestClientFactory.class.getName());
	
	/**
	 * HTTPS port from the akmsclient SecurePort property, 7102 when unset; in this file its value
	 * is only logged.
	 */
	private static final FastProperty.IntProperty AKMS_SERVICE_HTTPS_PORT = new FastProperty.IntProperty(Constants.AKMS_CLIENT_SERVICE_PORT, 7102);

	private static RestClient client = null;

	/**
	 * returns a singleton retrieval client using NIWS
	 * 
	 * @return a retrieval client
	 */
	public static synchronized RestClient getRestClient(String account)
			throws AkmsException {
		// The account argument matters only until a call succeeds; after that, the client built
		// for the first account is returned to every caller.
		if (client != null) {
			return client;
		}
		try {
			RestClient newClient = RestClientFactory.registerRestClientUsingProperties(Constants.AKMS_REST_CLIENT_NAME);
			boolean sslSet = false;
			try {
				loadKeyAndTrustStore(account, newClient);
				sslSet = true;
			} finally {
				// unregister a client left without SSL, so that a later call can register it again
				if (!sslSet) {
					RestClientFactory.shutdownRestClient(newClient);
				}
			}
			// Assigned only after SSL setup succeeded. An unchecked exception from the null checks
			// also skips this, leaving client null so the next call retries.
			client = newClient;
			LOGGER.info(String.format("Created a new REST client with name %s", Constants.AKMS_REST_CLIENT_NAME));
		} catch (NIWSClientException e) {
			throw new AkmsException("failed to create NIWS rest client", e);
		}
		return client;
	}

	private static void loadKeyAndTrustStore(String accountName, RestClient newClient)	throws AkmsException {
		IKeyStoreFinder finder = new AccountKeyStoreFinder(accountName);
		URL trustStoreUrl = finder.getTrustStore();
		
		// Each store URL and password must be non-null. A missing one throws NullPointerException
		// naming the account and environment, which getRestClient does not wrap in AkmsException.
		Preconditions.checkNotNull(trustStoreUrl, String.format("Trust store URL for account %s in env %s can't null", accountName, NetflixConfiguration.getEnvironment()));
		String trustStorePassword = finder.getTrustStorePassword();
		Preconditions.checkNotNull(trustStorePassword, String.format("Trust store password for account %s in env %s can't null", accountName, NetflixConfiguration.getEnvironment()));
		
		URL keyStoreUrl = finder.getKeyStore();
		Preconditions.checkNotNull(keyStoreUrl, String.format("Key store URL for account %s in env %s can't null", accountName, NetflixConfiguration.getEnvironment()));
		String keyStorePassword = finder.getKeyStorePassword();
		Preconditions.checkNotNull(keyStorePassword, String.format("Key store password for account %s in env %s can't null", accountName, NetflixConfiguration.getEnvironment()));

		int httpsPort = AKMS_SERVICE_HTTPS_PORT.get();
		// Only the lengths of the passwords are logged here, not their values.
		LOGGER.infof("Adapting a rest client with trust store %s, trust store password length %s, key store %s, and keystore password length %s for https protocol at port %s", new Object[]{trustStoreUrl, StringUtils.length(trustStorePassword), keyStoreUrl, StringUtils.length(keyStorePassword), httpsPort});

		URLSslContextFactory uf;
		try {
			uf = new URLSslContextFactory(trustStoreUrl, trustStorePassword, keyStoreUrl, keyStorePassword);
		} catch (ClientSslSocketFactoryException e) {
			throw new AkmsException(String.format("Exception creating client socket factory: [%s]", e.getMessage()), e);
		} 

		// Replaces the socket factory on the already registered client, so its HTTPS requests use
		// these stores.
		newClient.resetSSLSocketFactory(uf);
		LOGGER.infof("Successfully set rest client at runtime with URLSslContextFactory", new Object[0]);
	}
}
