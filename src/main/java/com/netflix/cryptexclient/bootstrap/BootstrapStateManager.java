/*
 * Acts as a post-configurator for a Cryptex REST client adapter. It fetches a bootstrap token for
 * a configured credential name from a token service, sends the serialized token to a remote
 * decryptor, and installs the resulting payload on the adapter as the source of its runtime SSL
 * context. Host, port, credential name and the override switch come from fast properties and are
 * read on each call. Two adapters are held: the first argument reaches the decryption endpoint,
 * the second reaches the token service.
 */
package com.netflix.cryptexclient.bootstrap;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.bootstrap.data.BootstrapDataUtil;
import com.netflix.cryptexclient.bootstrap.data.BootstrapToken;
import com.netflix.cryptexclient.bootstrap.data.BootstrapTokenPayload;
import com.netflix.cryptexclient.remote.configurator.CryptexRestClientAdapterPostConfigurator;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Map;

public class BootstrapStateManager implements CryptexRestClientAdapterPostConfigurator {
	private final static ILog logger = LogManager.getLogger(BootstrapStateManager.class);
	private static final FastProperty.BooleanProperty BOOTSTRAP_TOKEN_SERVICE_OVERRIDE = new FastProperty.BooleanProperty("netflix.cryptexclient.bootstrapTokenServiceOverride", false);
	private static final FastProperty.StringProperty BOOTSTRAP_TOKEN_SERVICE_HOST = new FastProperty.StringProperty("netflix.cryptexclient.bootstrapTokenServiceHost", "localhost");
	private static final FastProperty.IntProperty BOOTSTRAP_TOKEN_SERVICE_PORT = new FastProperty.IntProperty("netflix.cryptexclient.bootstrapTokenServicePort", 8999);
	private static final FastProperty.StringProperty BOOTSTRAP_TOKEN_SERVICE_CREDENTIAL_NAME = new FastProperty.StringProperty("netflix.cryptexclient.bootstrapTokenServiceApp", "PLATFORM");
	private static final FastProperty.StringProperty BOOTSTRAP_RESOURCE_URL = new FastProperty.StringProperty("netflix.cryptexclient.bootstrapResourceURL", "/apps/cryptexbootstrap/token");
	
	
	/**
	 * Built from the first constructor argument, it turns a serialized token into its payload by a
	 * remote call.
	 */
	private final BootstrapTokenDecryptor decrypter;
	private final CryptexRestClientAdapter devTokenRetriever;
	
	public BootstrapStateManager(CryptexRestClientAdapter bootstrapRestClient, CryptexRestClientAdapter bootstrapTokenRestClient) {
		this.decrypter = new BootstrapTokenRemoteDecryptor(bootstrapRestClient);
		this.devTokenRetriever = bootstrapTokenRestClient;
	}
	
	public CryptexRestClientAdapter getDevTokenRetriever() {
		return devTokenRetriever;
	}

	@Override
	public void postConfigureCryptexRestClientAdapter(CryptexRestClientAdapter restAdapter) {
		// Properties are read fresh on each call, so a changed host, port or credential name
		// applies to the next configuration. With the override on, or when no metadata system is
		// reported, the token service is used.
		String app = BOOTSTRAP_TOKEN_SERVICE_CREDENTIAL_NAME.get();
		String host = BOOTSTRAP_TOKEN_SERVICE_HOST.get();
		int port = BOOTSTRAP_TOKEN_SERVICE_PORT.get();
		if (BOOTSTRAP_TOKEN_SERVICE_OVERRIDE.get()) {
			logger.infof("Per direct override, attempting to retrieve token for app (%s) via token service [%s:%d]", new Object[]{app, host, port});
			loadViaDevTokenService(restAdapter, app, host, port);
		} else if (metaDataAvailable()) {
			BOOTSTRAP_RESOURCE_URL.get();
			throw new IllegalStateException("Not implemented yet.");
		} else {
			logger.warnf("Due to unavailability of meta data, attempting to retrieve token for app (%s) via token service [%s:%d]", new Object[]{app, host, port});
			loadViaDevTokenService(restAdapter, app, host, port);
		}
	}
	

	private void loadViaDevTokenService(CryptexRestClientAdapter restAdapter, String app, String host, int port) {
		// A new token client is made on each call, bound to the current host and port and sharing
		// the held token-service adapter.
		BootstrapTokenDevClient tokenClient = new BootstrapTokenDevClient(devTokenRetriever, host, port);
		BootstrapTokenSpec dcSpec = BootstrapTokenSpec.newBuilder()
				.addCredential(app)
				.build();
		Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> tokenMap = tokenClient.getDCTokens(dcSpec);
		// Of the environment-to-token map that comes back, only the token for the environment this
		// process runs in is serialized and decrypted.
		BootstrapTokenPayload tokenPayload = decrypter.decrypt(BootstrapDataUtil.serialize(tokenMap.get(NetflixConfiguration.getEnvironmentEnum())));
		// The payload goes to the adapter passed in, not to either held adapter.
		restAdapter.setRuntimeSSLContextFactoryViaBootstrapToken(tokenPayload);
	}

	/**
	 * @return whether meta-data system is available
	 */
	private boolean metaDataAvailable() {
		return false;
	}

}
