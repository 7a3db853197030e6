/*
 * Builds the remote crypto client: init creates the rest client adapters, chooses a credential
 * source from a dynamic property and, for every source but PROPERTY, lets a post-configurator add
 * credentials to the default and proxy adapters. Those adapters are registered by key sensitivity:
 * Low and Medium use the default adapter and High uses the proxy adapter. The resulting handler
 * backs one client-side key store, and the proxy adapter feeds one shared random reseeder. Every
 * context factory method hands out a new context built on that same key store, so init must have
 * run first, which both constructors ensure. shutdown releases the handler, key store and reseeder
 * together.
 */
package com.netflix.cryptexclient.wsclient;

import com.google.inject.Provider;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.CryptexClientInjectableFactory;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.IClientCryptoContext;
import com.netflix.cryptexclient.ICryptexClientManager;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
import com.netflix.cryptexclient.asymmetric.encryption.engine.WSAsymmetricCipherContextImpl;
import com.netflix.cryptexclient.bootstrap.BootstrapStateManager;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.keywrap.IKeyWrapContext;
import com.netflix.cryptexclient.keywrap.impl.WSKeyWrapContextImpl;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.localclient.AccessControlEnforcerImpl;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.mac.IMacContext;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.random.GlobalRandomReseeder;
import com.netflix.cryptexclient.random.IRandomContext;
import com.netflix.cryptexclient.random.RandomSeedRetrievalHelper;
import com.netflix.cryptexclient.random.RemoteRandomContextImpl;
import com.netflix.cryptexclient.remote.RestClientConfigUtil;
import com.netflix.cryptexclient.remote.RestClientHandler;
import com.netflix.cryptexclient.remote.configurator.AmazonS3PostConfigurator;
import com.netflix.cryptexclient.remote.configurator.BurnedInTestPostConfigurator;
import com.netflix.cryptexclient.remote.configurator.CryptexRestClientAdapterPostConfigurator;
import com.netflix.cryptexclient.remote.configurator.s3.BucketHandlerFactory;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.pgp.IPGPSignatureContext;
import com.netflix.cryptexclient.signature.pgp.WSPGPSignatureContextImpl;
import com.netflix.cryptexclient.signature.proxy.ISignatureProxiedContext;
import com.netflix.cryptexclient.signature.proxy.WSSignatureProxiedContextImpl;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;
import com.netflix.cryptexclient.signature.simple.WSPKSignatureContextImpl;
import com.netflix.cryptexclient.util.ConfigurationHelper;
import com.netflix.cryptexclient.util.CryptexTimeKeeper;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.cryptexclient.wsclient.keymanagement.KeyStorageManagerImpl;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClientFactory;

import org.apache.commons.configuration.Configuration;

public class WSCryptexClientManagerImpl implements ICryptexClientManager  {

	private static final ILog logger = LogManager.getLogger(WSCryptexClientManagerImpl.class);
	/**
	 * Values chosen through CREDENTIAL_LOAD_SOURCE; the property string must match a constant name
	 * exactly, or the valueOf call in init throws IllegalArgumentException.
	 */
	enum CredentialSourceEnum { PROPERTY, CRYPTEX_BOOTSTRAP, S3_BOOTSTRAP, BURNED_IN_TEST };
	/**
	 * When true, getModelGroupKeyContext returns the unticketed context; the flag is read on every
	 * call, so it affects only contexts created after it changes.
	 */
	public static final FastProperty.BooleanProperty DISABLE_MGK_TICKETING = new FastProperty.BooleanProperty("netflix.cryptexclient.tmgk.disable", false);
	public static final FastProperty.BooleanProperty DISABLE_PSK_TICKETING = new FastProperty.BooleanProperty("netflix.cryptexclient.tpsk.disable", false);

	/**
	 * The default, PROPERTY, makes init check keystore properties instead of attaching a
	 * post-configurator.
	 */
	public static final FastProperty.StringProperty CREDENTIAL_LOAD_SOURCE = new FastProperty.StringProperty("netflix.cryptexclient.credentialSource", CredentialSourceEnum.PROPERTY.name()); 
	/**
	 * "UNKNOWN" is the marker that the S3 branch of init tests to fall back to the application id.
	 */
	public static final FastProperty.StringProperty CREDENTIAL_NAMESPACE = new FastProperty.StringProperty("netflix.cryptexclient.credentialNamespace", "UNKNOWN"); 
	public static final FastProperty.StringProperty CREDENTIAL_LOAD_S3_BUCKET = new FastProperty.StringProperty("netflix.cryptexclient.credential.s3Bucket", "netflix.s3.genpop.test");
	public static final FastProperty.StringProperty CREDENTIAL_LOAD_S3_PREFIX = new FastProperty.StringProperty("netflix.cryptexclient.credential.s3Prefix", "cryptexclient/ssl/test/");
	/**
	 * Must hold a CredentialS3TypeEnum constant name; it is read only when the source is
	 * S3_BOOTSTRAP.
	 */
	public static final FastProperty.StringProperty CREDENTIAL_LOAD_S3_TYPE = new FastProperty.StringProperty("netflix.cryptexclient.credential.s3Type", BucketHandlerFactory.CredentialS3TypeEnum.NFS3.name());
	/**
	 * Set by init and then read by shutdown, getRandomContextInstance and getWorkingAppID.
	 */
	private RestClientHandler restClientHandler;
	
	/**
	 * Client side store of keys.
	 */
	private IKeyStorageManager keyStorageManager;
	/**
	 * Built for every credential source; it is also used as the post-configurator when the source
	 * is CRYPTEX_BOOTSTRAP.
	 */
	private BootstrapStateManager bootstrapStateManager;

	/**
	 * Every generator handed out by getRandomContextInstance is registered here for reseeding.
	 */
	private GlobalRandomReseeder reseeder;


	/**
	 * init dereferences the S3 provider only for S3_BOOTSTRAP, so this constructor suits the other
	 * credential sources.
	 */
	public WSCryptexClientManagerImpl(boolean inDatacenter) throws NIWSClientException {
		init(inDatacenter, null);
	}
	
	public WSCryptexClientManagerImpl(boolean isInDatacenter, Provider<BucketHandlerFactory> s3Provider) throws NIWSClientException {
		init(isInDatacenter, s3Provider);
	}
	
	public IKeyStorageManager getKeyStorageManager() {
		return keyStorageManager;
	}

	public RestClientHandler getRestClientHandler() {
		return restClientHandler;
	}
	
	public GlobalRandomReseeder getGlobalRandomReseeder() {
		return reseeder;
	}
	
	/**
	 * The post-configurator is picked before the default and proxy adapters exist, so it can
	 * configure both before they are registered. The key store and reseeder come last because they
	 * wrap the finished handler and the proxy adapter.
	 */
	public synchronized void init(boolean inDatacenter, Provider<BucketHandlerFactory> s3Provider) throws NIWSClientException {
		CryptexRestClientAdapter bootstrapAdapter = newDefaultClientAdapter("cryptexbootstrap");
		CryptexRestClientAdapter bootstrapTokenAdapter = newDefaultClientAdapter("cryptexbootstraptoken");
		
		this.bootstrapStateManager = new BootstrapStateManager(bootstrapAdapter, bootstrapTokenAdapter);

		// The match is case-sensitive, so a value such as "property" fails with
		// IllegalArgumentException.
		CredentialSourceEnum CRED_SOURCE = CredentialSourceEnum.valueOf(CREDENTIAL_LOAD_SOURCE.get());

		// load these credentials into the rest client
		logger.infof("Using credential source: [%s]", CRED_SOURCE.name());
		// Stays null for PROPERTY, and the adapters then rely only on their own keystore
		// properties.
		CryptexRestClientAdapterPostConfigurator postConfigurator = null;
		if (CRED_SOURCE == CredentialSourceEnum.PROPERTY) {
			propertyCheck();
		}
		else if (CRED_SOURCE  == CredentialSourceEnum.CRYPTEX_BOOTSTRAP) {
			postConfigurator = this.bootstrapStateManager;
		} 
		else if (CRED_SOURCE == CredentialSourceEnum.S3_BOOTSTRAP) {
			
			String credentialNamespace = CREDENTIAL_NAMESPACE.get();
			// Only the marker value triggers the fallback; if the app id is also null, the
			// namespace "UNKNOWN" is passed on unchanged.
			if (credentialNamespace.equals("UNKNOWN")) {
				if (NetflixConfiguration.getAppId() != null) {
					logger.infof("Credential Namespace not defined,  defaulting to appId [%s]", NetflixConfiguration.getAppId());
					credentialNamespace = NetflixConfiguration.getAppId();
				}
			}
			logger.infof("Using credential namespace [%s]", credentialNamespace);
			// The S3 type property picks the bucket handler from the provider, and the bucket name
			// and prefix come from their own properties.
			postConfigurator = new AmazonS3PostConfigurator(s3Provider.get().getBucket(BucketHandlerFactory.CredentialS3TypeEnum.valueOf(CREDENTIAL_LOAD_S3_TYPE.getValue())), credentialNamespace, CREDENTIAL_LOAD_S3_BUCKET.get(), CREDENTIAL_LOAD_S3_PREFIX.get()); 
		}
		else if (CRED_SOURCE == CredentialSourceEnum.BURNED_IN_TEST) {
			// burned in cred
			postConfigurator = new BurnedInTestPostConfigurator(); 
		}
			
		
		CryptexRestClientAdapter defaultAdapter = newDefaultClientAdapter("cryptexclient");
		CryptexRestClientAdapter proxyAdapter;
		
		// Both branches use the client name "ingrianproxyclient" and its properties; in the
		// datacenter it is wrapped in NdcProxyRestClient instead of SimpleRestClientAdapter.
		if (inDatacenter) {
			proxyAdapter = newNdcProxyAdapter("ingrianproxyclient");
		} else {
			proxyAdapter = newDefaultClientAdapter("ingrianproxyclient");
		}
		// Both adapters get the same credentials; the two bootstrap adapters are not
		// post-configured here.
		if (postConfigurator != null) {
			logger.infof("Using postconfigurator [%s]", postConfigurator.getClass().getName());
			postConfigurator.postConfigureCryptexRestClientAdapter(defaultAdapter);
			postConfigurator.postConfigureCryptexRestClientAdapter(proxyAdapter);
		}
		
		// Low and Medium share one adapter instance, so getAdapterForSensitivity(High) is the only
		// way to reach the proxy adapter.
		restClientHandler = new RestClientHandler.Builder().
				register(KeySensitivity.Low, defaultAdapter).
				register(KeySensitivity.Medium, defaultAdapter).
				register(KeySensitivity.High, proxyAdapter).
				build();
		
		keyStorageManager = new KeyStorageManagerImpl(AccessControlEnforcerImpl.getInstance(), restClientHandler);
		
		// set up local reseeder for reseeded prngs
		reseeder = new GlobalRandomReseeder(new RandomSeedRetrievalHelper(proxyAdapter));
	}

	/**
	 * Apart from logging, its only effect is copying the cryptexclient keystore path and password
	 * to ingrianproxyclient when only the former is set. It runs before init registers that proxy
	 * client from properties, so the copied values are already present.
	 */
	private void propertyCheck() {
		Configuration netflixConfig = NetflixConfiguration.getConfigInstance();

		boolean hasGlobalConfig  = RestClientConfigUtil.hasGlobalKsConfig(netflixConfig);
		boolean hasCryptexConfig = RestClientConfigUtil.hasKsConfig(netflixConfig, "cryptexclient");
		boolean hasProxyConfig   = RestClientConfigUtil.hasKsConfig(netflixConfig, "ingrianproxyclient");

		// The four branches cover every combination of the two flags, so the final else is never
		// reached.
		if (!hasGlobalConfig && !hasCryptexConfig) {
			logger.errorf("CryptexClient will not function property without a valid keystore set via either (discouraged) (%s/%s) or (perferred) (%s/%s).  See go.example/cryptex for more info.",
					"javax.net.ssl.keyStore",
					"javax.net.ssl.keyStorePassword",
					RestClientConfigUtil.ksPropertyNameForRestClient("cryptexclient"),
					RestClientConfigUtil.ksPwPropertyNameForRestClient("cryptexclient"));
		} else if (hasGlobalConfig && !hasCryptexConfig) {
			logger.warnf("No Cryptex-specific keystore configuration found. Will use fallback configuration via (%s/%s)",
					"javax.net.ssl.keyStore",
					"javax.net.ssl.keyStorePassword");

			logger.warnf("Please set (%s/%s) in lieu of global settings", RestClientConfigUtil.ksPropertyNameForRestClient("cryptexclient"),
					RestClientConfigUtil.ksPwPropertyNameForRestClient("cryptexclient") );
		} else if (hasGlobalConfig && hasCryptexConfig) {
			logger.infof("Global JVM settings (%s/%s) will be overriden by Cryptex specific settings (%s/%s).",
					"javax.net.ssl.keyStore",
					"javax.net.ssl.keyStorePassword",
					RestClientConfigUtil.ksPropertyNameForRestClient("cryptexclient"),
					RestClientConfigUtil.ksPwPropertyNameForRestClient("cryptexclient"));
		} else if (!hasGlobalConfig && hasCryptexConfig ) {
			logger.infof("Initializing CryptexClient with preferred rest client keystore config (%s/%s)", 
					RestClientConfigUtil.ksPropertyNameForRestClient("cryptexclient"),
					RestClientConfigUtil.ksPwPropertyNameForRestClient("cryptexclient") );
		} else {
			throw new IllegalStateException("Flow control error");
		}

		// Example: cryptexclient has a keystore and ingrianproxyclient has none, so the proxy gets
		// the same path and password. An existing proxy setting is left untouched, and global-only
		// settings are never copied.
		if (hasCryptexConfig && !hasProxyConfig) {
			// copy this configuration over
			logger.infof("Since there is no keystore configuration for %s, using the configuration from %s", "ingrianproxyclient", "cryptexclient");

			RestClientConfigUtil.loadKsConfig(netflixConfig, "ingrianproxyclient", netflixConfig.getString(RestClientConfigUtil.ksPropertyNameForRestClient("cryptexclient")),
					netflixConfig.getString(RestClientConfigUtil.ksPwPropertyNameForRestClient("cryptexclient"))
					);
		}
		// Both keys must be present; the result only decides whether to log.
		boolean hasGlobalTsConfig = netflixConfig.containsKey("javax.net.ssl.trustStore") &&
				netflixConfig.containsKey("javax.net.ssl.trustStorePassword");
		if (hasGlobalTsConfig) {
			logger.infof("Global truststore configuration via (%s/%s) is not required for cryptex", "javax.net.ssl.trustStore",
					"javax.net.ssl.trustStorePassword");
		}

		Configuration ccConfig = NetflixConfiguration.getConfigInstance().getNamedConfiguration("cryptexclient");
		ConfigurationHelper ccConfigHelper = new ConfigurationHelper(ccConfig, netflixConfig);


		// The result only selects whether an informational message is logged; no configuration is
		// changed.
		boolean isUsingOriginalConfig = ccConfigHelper.isUsingOriginalConfigurationForProperties( 
				RestClientConfigUtil.tsPropertyNameForRestClient("cryptexclient")
				);
		// truststore properties no longer come from the original configuration
		if (!isUsingOriginalConfig) {
			logger.infof("The truststore properties for cryptexclient, namely: (%s/%s) are now autoconfigured and to not need to be manually set.",
					RestClientConfigUtil.tsPropertyNameForRestClient("cryptexclient"),
					RestClientConfigUtil.tsPwPropertyNameForRestClient("cryptexclient")
					);

		}

	}
	

	public BootstrapStateManager getBootstrapStateManager() {
		return bootstrapStateManager;
	}



	/**
	 * Synchronized like init, so a teardown cannot interleave with a rebuild of the same fields.
	 */
	@Override
	public synchronized void shutdown() {
		restClientHandler.shutdown();
		this.keyStorageManager.clear();
		this.reseeder.shutdown();
	}


	/**
	 * Each call registers a rest client whose settings are read from properties under the given
	 * name.
	 */
	private static CryptexRestClientAdapter newDefaultClientAdapter(String name) throws NIWSClientException {
		return new CryptexRestClientAdapter(new SimpleRestClientAdapter(RestClientFactory
				.registerRestClientUsingProperties(name)));			 
	}

	private static CryptexRestClientAdapter newNdcProxyAdapter(String name) throws NIWSClientException {
		return new CryptexRestClientAdapter(new NdcProxyRestClient(RestClientFactory
				.registerRestClientUsingProperties(name)));			 
	}

	/**
	 * Has no key set and shares the manager's client-side key store.
	 */
	@Override
	public ICipherContext getCipherContextInstance() {
		return new BasicWSCipherContextImpl(keyStorageManager);
	}

	@Override
	public ICipherContext getCipherContextInstance(KeySet keySet) {
		// Uses the default cipher spec and passes no key version.
		return new WSCipherContextImpl(keySet, CryptexClientInjectableFactory.DEFAULT_CIPHER_SPEC, keyStorageManager);
	}

	@SuppressWarnings("deprecation")
	@Override
	public ICipherContext getCipherContextInstance(KeySet keySet,
			CipherSpec cipherSpec) {
		// Delegates to the overload that takes a key version, passing null for it.
		return this.getCipherContextInstance(keySet, cipherSpec, null);
	}

	@Override
	public int getMajorVersion() {
		// getMajorVersion and getMinorVersion together report version 0.1.
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	@Override
	public String getName() {
		return WSCryptexClientManagerImpl.class.getName();
	}

	@Override
	public IMacContext getMacContextInstance(MacSpec macSpec, MacKeySet macKey)
			throws MacException {
		return new WSMacContextImpl(macSpec, macKey, keyStorageManager);
	}

	@Override
	public IMacSimpleContext getMacSimpleContextInstance(MacSpec macSpec,
			MacKeySet macKey) throws MacException {
		return new WSMacContextImpl(macSpec, macKey, keyStorageManager);
	}

	@Override
	public IClientCryptoContext getModelGroupKeyContext(String modelGroupKeyName,
			CipherSpec cipherSpec, MacSpec macSpec,
			String esn, int envelopeVersion, String hwUser, String hwPass) {

		// The default, false, gives the ticketed context; true gives the plain one. The arguments
		// are the same in both cases.
		if (DISABLE_MGK_TICKETING.get()) {
			return new WSModelGroupKeyContextImpl(modelGroupKeyName, cipherSpec,
					macSpec, esn, envelopeVersion, hwUser, hwPass, keyStorageManager);
		} else {
			return new WSTicketedModelGroupKeyContextImpl(modelGroupKeyName, cipherSpec,
					macSpec, esn, envelopeVersion, hwUser, hwPass, keyStorageManager);
		}
	}

	@Override
	public IClientCryptoContext getPresharedKeyContext(String hwKeyName,
			CipherSpec cipherSpec, String b64Pke, MacSpec macSpec, String b64Pkh,
			int envelopeVersion, String hwUser, String hwPass) throws CryptexClientException {
		// Same choice as for model group keys, driven by its own flag.
		if (DISABLE_PSK_TICKETING.get()) {
			return new WSPresharedKeyContextImpl(hwKeyName, cipherSpec,
					b64Pke, macSpec, b64Pkh, envelopeVersion, hwUser, hwPass, keyStorageManager);
		} else {
			return new WSTicketedPresharedKeyContextImpl(hwKeyName, cipherSpec,
					b64Pke, macSpec, b64Pkh, envelopeVersion, hwUser, hwPass, keyStorageManager);
		}
	}

	@Override
	public ICipherContext getCipherContextInstance(KeySet keySet,
			CipherSpec cipherSpec, Integer keyVersion) {
		return new WSCipherContextImpl(keySet, cipherSpec, keyVersion, keyStorageManager);
	}

	@Override
	public IRandomContext getRandomContextInstance() {	
		// Each new context gets a single seed fetched through the High-sensitivity proxy adapter,
		// and its generator then joins the shared reseeder for later reseeding.
		RemoteRandomContextImpl newRandom = new RemoteRandomContextImpl(new RandomSeedRetrievalHelper(this.restClientHandler.getAdapterForSensitivity(KeySensitivity.High)).getSingleSeed());
		reseeder.registerForReseeding(newRandom.getGenerator());
		return newRandom;
	}
	
	@Override
	public IPKSignatureContext getPKSignatureContext(PKSignatureAlg alg, AsymmetricKeySet keySet) {
		// Only the key name is taken from the key set; local key material comes from the in-memory
		// key manager singleton alongside the shared store.
		return new WSPKSignatureContextImpl(keySet.getKeyName(), alg, InMemoryKeyManagerImpl.getInstance(), keyStorageManager);
	}

	@Override
	public ISignatureProxiedContext getProxiedSignatureContext(PKSignatureAlg alg, String keyName) {
		// Unlike the other signature contexts, this one takes the key name directly and uses no
		// in-memory key manager.
		return new WSSignatureProxiedContextImpl(keyName, alg, keyStorageManager);
	}

	@Override
	public IPGPSignatureContext getPGPSignatureContext(
			AsymmetricKeySet keySet, CryptexTimeKeeper timeKeeper) {
		return new WSPGPSignatureContextImpl(keySet.getKeyName(), timeKeeper, InMemoryKeyManagerImpl.getInstance(), keyStorageManager);
	}

	@Override
	public String getWorkingAppID() {
		// Reports the app id from the Low-sensitivity adapter, which is the default cryptexclient
		// adapter.
		return this.restClientHandler.getAdapterForSensitivity(KeySensitivity.Low).getWorkingAppID();
	}

	@Override
	public IAsymmetricCipherContext getAsymmetricCipherContext(AsymmetricEncryptionAlg alg, AsymmetricKeySet keySet) {
		// Like the signature contexts, it takes only the key name from the key set.
		return new WSAsymmetricCipherContextImpl(keySet.getKeyName(), alg, InMemoryKeyManagerImpl.getInstance(), keyStorageManager);
	}

	@Override
	public IKeyWrapContext getKeyWrapContext(KeyWrapStrategy strategy,
			KeySet keySet) {
		return new WSKeyWrapContextImpl(keySet.getKeyName(),  strategy, InMemoryKeyManagerImpl.getInstance(), keyStorageManager);
	}

}
