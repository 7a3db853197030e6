package com.netflix.akmsclient;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.netflix.akmsclient.session.AWSSessionCredentialRetriever;
import com.netflix.akmsclient.session.IAWSSessionCredentialRetriever;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.lifecycle.LifecycleMode;

/**
 * Singleton factory to provide instances of {@link AkmsClient} and the default {@link IAWSSessionCredentialRetriever}.
 * 
 * {@link AkmsClient} are cached and exist for the duration of the application instance 
 */
@FineGrainedLazySingleton
public class AkmsClientFactory {
	
	/** cache of clients, keyed by account name */
	private final LoadingCache<String, AkmsClient> clients = CacheBuilder.newBuilder().build(new CacheLoader<String, AkmsClient>(){
		// Runs at most once per account at a time; a failed load caches nothing, so the next
		// request for that account retries.
		@Override
		public AkmsClient load(String accountName) throws Exception {
			try {
				AkmsClient client = new RemoteAkmsClient(accountName);
				// init() runs before the client is cached, so every client handed out has been
				// initialized.
				client.init();
				return client;
			} catch (AkmsException e) {
				throw new RuntimeException(String.format("Failed to initialize AkmsClient for account name %s", accountName), e);
			}
		}
	});

	/** Default AWS session credential retriever */
	private final IAWSSessionCredentialRetriever defaultSessionClient;
	
	/**
	 * Initialization of AKMS client manager
	 */
	@Inject
	public AkmsClientFactory(AkmsClientManager managerLibrary) {
		this();
	}
	
	private AkmsClientFactory() {
		try {
			defaultSessionClient = new AWSSessionCredentialRetriever();
		} catch (AkmsException e) {
			throw new RuntimeException(String.format("Failed to initialize AWSSessionCredentialRetriever for credential key name %s", AWSSessionCredentialRetriever.DEFAULT_ACCESS_KEY_NAME.get()), e);
		}
	}
	
	/** SingletonHolder used by standard lib mode */
    private static class SingletonHolder {
        /**
         * Built on the first getInstance() call; if the constructor throws, class initialization
         * fails and later calls get NoClassDefFoundError.
         */
        private static final AkmsClientFactory INSTANCE = new AkmsClientFactory();
    }

    /**
     * NFLIBRARY ONLY
     * Singleton instance of the factory
     */ 
    public static AkmsClientFactory getInstance() {
    	// Checked on every call, so DI mode gets IllegalStateException instead of a second
    	// factory.
    	Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
        return SingletonHolder.INSTANCE;
    }
    
	/**
	 * NFLIBRARY ONLY
	 * Initializes (if not already initialized) an instance of AKMS client for the given account name
	 */
	@Deprecated
	public static AkmsClient getClient(String accountName) throws AkmsException {
		Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getClient() when in Dependency Injection mode. Please call getAkmsClient in DI mode.");
		return AkmsClientFactory.getInstance().getAkmsClient(accountName);
	}

    /**
     * Initializes (if not already initialized) an instance of AKMS client for the given account name.
     * Returns the initialized client
     */
    @Deprecated
    public AkmsClient getAkmsClient(String accountName) throws AkmsException {
        try {
        	// No eviction is configured, so a client lives as long as this factory. A null account
        	// name fails here and comes back as AkmsException.
        	return clients.get(accountName);
        } catch (Exception t) {
            throw new AkmsException(String.format("Failed to get an AKMS client for the account %s", accountName), t);
        }
    }
    
    /**
     * Returns the default AWS session client
     */
    public IAWSSessionCredentialRetriever getDefaultSessionClient() {
    	return defaultSessionClient;
    }
}
