/*
 * Selects and holds the ICryptexClientManager delegate that the injectable factory routes every
 * crypto request to. initLibrary must run first: it registers metrics, initializes the encryption
 * envelope, and then builds a local delegate in local mode or a web-service delegate otherwise. In
 * local mode inside a datacenter, it also loads keys from a properties file into the in-memory key
 * manager. shutdownLibrary reverses these steps. The manager comes either from Guice, where
 * @PostConstruct triggers initLibrary, or from getInstance in NFLIBRARY lifecycle mode.
 */
package com.netflix.cryptexclient;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelope;
import com.netflix.cryptexclient.core.extension.PasswordProtectorEnum;
import com.netflix.cryptexclient.core.extension.ThirdPartyCryptoSessionManager;
import com.netflix.cryptexclient.keys.IKeyLoader;
import com.netflix.cryptexclient.keys.KeyLoadingException;
import com.netflix.cryptexclient.keys.PropertiesFileKeyLoader;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.localclient.LocalCryptexClientManagerImpl;
import com.netflix.cryptexclient.remote.configurator.s3.BucketHandlerFactory;
import com.netflix.cryptexclient.util.AuthorizationCounter;
import com.netflix.cryptexclient.wsclient.WSCryptexClientManagerImpl;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.library.NFLibraryManager;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NIWSClientException;

import java.io.FileNotFoundException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.ConfigurationException;

@Singleton
@NFProperties("cryptexclient")
public class CryptexClientManager implements INFLibrary
{
    /**
     * Guice fills this in dependency-injection mode. The holder's instance is built with plain
     * new, so in NFLIBRARY mode it stays null until initLibrary supplies a default.
     */
    @Inject
    Provider<BucketHandlerFactory> s3Provider; // may be null when not injected; a default is created in NFLIBRARY mode
    
    /**
     * Lazy-holder idiom: the instance is created on first access to HOLDER, and JVM class
     * initialization makes that creation thread-safe without locking.
     */
    private static class HOLDER {
        private static CryptexClientManager instance = new CryptexClientManager();
    }
    public static CryptexClientManager getInstance() {
        // Throws IllegalStateException in any lifecycle mode other than NFLIBRARY, so injected
        // code cannot obtain this separately constructed instance.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
        return HOLDER.instance;
    }
    
    public static final String NAME="cryptexclient";

    private final ThirdPartyCryptoSessionManager thirdPartySessionConfig = null;
    
    private static final ILog logger = LogManager.getLogger(CryptexClientManager.class);
    /**
     * Stays null until initLibrary assigns it; getDelegate and shutdownLibrary both read it.
     */
    private ICryptexClientManager delegate;
        
    @Override
    public String getLibraryName() {
        return NAME;
    }

    @Override
    public Properties getLibraryProperties() throws NFLibraryException {
        // Converts the named "cryptexclient" configuration section into a Properties object.
        return NetflixConfiguration.getProperties(NetflixConfiguration.getConfigInstance().getNamedConfiguration(NAME));
    }

    /**
     * True for every datacenter value except cloud. The result is passed to the web-service
     * delegate and also gates loading keys from the properties file.
     */
    public static final boolean isInDatacenter() {
        return NetflixConfiguration.getDatacenterEnum() != NetflixConfiguration.DatacenterEnum.cloud;
    }
    
    public ThirdPartyCryptoSessionManager getThirdPartySessionConfig() {
        return thirdPartySessionConfig;
    }
    
    /********* For NFLibrary **************/
    
    @PostConstruct
    @Override
    public void initLibrary() throws NFLibraryException {
        // Only NFLIBRARY mode gets a fallback. In injection mode, a provider that was not injected
        // stays null and is passed to the web-service delegate as is.
        if (s3Provider == null && LifecycleMode.get() == LifecycleMode.NFLIBRARY) {
            s3Provider = new Provider<BucketHandlerFactory>() {
              @Override
              public BucketHandlerFactory get() {
                  return BucketHandlerFactory.getInstance();
              }   
            };
        }
        
        // Registers metrics.
        AuthorizationCounter.registerAll();
        // Runs before a delegate is created, so the envelope is initialized before any delegate
        // exists.
        EncryptionEnvelope.init();

        // define which delegate based on configuration
        if (Configurations.IS_IN_LOCAL_MODE.get()) {
            delegate = new LocalCryptexClientManagerImpl();
        }
        else {
            try { 
                delegate = new WSCryptexClientManagerImpl(isInDatacenter(), s3Provider); 
            }
            catch (NIWSClientException e) {
                // Wraps the checked client-construction error as unchecked, so initialization
                // fails and delegate stays null.
                throw new IllegalStateException(e);
            }
        }
        
        // Both conditions are required. Local mode in the cloud gets the local delegate, but no
        // keys are loaded from the properties file here.
        if (Configurations.IS_IN_LOCAL_MODE.get() && isInDatacenter()) {
            IKeyLoader loader = new PropertiesFileKeyLoader();
            // The in-memory key manager is registered under this handler name before load() runs.
            loader.registerHandler("InMemoryKeyManagerSingleton", InMemoryKeyManagerImpl.getInstance());
            try { loader.load(); }
            catch (KeyLoadingException e) {
                // The message includes the datacenter and environment, which identify the
                // configuration the keys were loaded under.
                throw new IllegalStateException(
                        String.format("Failed to load keys from properties file, where dc = %s, env = %s. Reason: %s",
                                NetflixConfiguration.getDatacenter(), NetflixConfiguration.getEnvironment(), e.getMessage()), e);
            }
        }
    }
    
    @Override
    public void loadProperties(Properties appOverrideProps, boolean shouldLoadConfigToSystemProps)
            throws NFLibraryException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Load properties for cryptexclient: " + CryptexClientVersion.getVersion());
            }

            // Loads cascaded configuration for "cryptexclient" with the application's overrides;
            // both checked failures surface as NFLibraryException.
            NFLibraryHelper.loadCascadedConfiguration(NAME, appOverrideProps, shouldLoadConfigToSystemProps);
        } catch (ConfigurationException e) {
            throw new NFLibraryException(e);
            
        } catch (FileNotFoundException e) {
            throw new NFLibraryException(e);
        }
        
    }
    
    @Override
    public void shutdownLibrary() throws NFLibraryException {
        // Un-register metrics.
        try {
            // If unregistering fails, the exception thrown here skips both key clearing and
            // delegate shutdown.
            AuthorizationCounter.unregisterAll();
        }
        catch (Exception e) {
            throw new NFLibraryException("Failed to close the AuthCounter: " + e.getMessage(), e);
        }
        
        try { InMemoryKeyManagerImpl.getInstance().clear(); }
        catch(UnsupportedOperationException uoe) {
            logger.warn("Unable to clear KeyStorageManager due to unsupported operation exception");
        }
        
        // Requires initLibrary to have assigned delegate.
        delegate.shutdown();
    }

    protected void initNFLibrary() {
        // Triggers library initialization only when the named configuration is absent, so later
        // calls do nothing once it is loaded.
        if (NetflixConfiguration.getConfigInstance().getNamedConfiguration(NAME) == null) {
            try { NFLibraryManager.initLibrary(CryptexClientManager.class); }
            catch (NFLibraryException e) { throw new IllegalStateException("Unable to init library: " + e.getMessage(), e); }
        }
    }
    
    /*******************************************
     * 
     * Public API.
     * 
     *******************************************/

    public ICryptexClientManager getDelegate() {
        // The factory calls this for every context it returns, so those calls see null until
        // initLibrary completes.
        return delegate;
    }

    public static String getDescription() {
        // Reads the current property values on every call, so the description reflects live
        // configuration.
        return String.format("{in proxy mode (property name: %s): %b; in data center: %b; in local mode (property name: %s): %b",
                "netflix.cryptexclient.usingIngrian", Configurations.IS_USING_INGRIAN.get(), 
                CryptexClientManager.isInDatacenter(), "netflix.cryptexclient.localMode", Configurations.IS_IN_LOCAL_MODE.get());
    }

    public static PasswordProtectorEnum getPasswordProtectionType() {
        // Evaluated on each call: PGO wrapper protection when the flag is true, otherwise
        // NULL_PROTECTION.
        if (Configurations.IS_USING_PGO.get()) return PasswordProtectorEnum.PGO_SRWRAPPER_PROTECTION;
        else return PasswordProtectorEnum.NULL_PROTECTION;
    }
    
    /**
     * Dynamic properties read through get() at each use site. The URL properties default to null
     * and the flags default to false.
     */
    public static final class Configurations {
        public static final FastProperty.StringProperty CRYPTEX_SERVICE_BASE_URL = 
            new FastProperty.StringProperty("netflix.cryptexclient.cryptexservice.url", null);
        public static final FastProperty.StringProperty CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL =
            new FastProperty.StringProperty("netflix.cryptexclient.cryptexservice.url.bootstrap", null);
        public static final FastProperty.StringProperty CRYPTEX_BOOTSTRAP_SERVICE_DC_BASE_URL = 
            new FastProperty.StringProperty("netflix.cryptexclient.cryptexservice.url.bootstrap.dc", null);
        public static final FastProperty.BooleanProperty IS_USING_INGRIAN = 
            new FastProperty.BooleanProperty("netflix.cryptexclient.usingIngrian", false);
        public static final FastProperty.BooleanProperty IS_USING_LUNA = 
            new FastProperty.BooleanProperty("netflix.cryptexclient.usingLuna", false);
        public static final FastProperty.BooleanProperty IS_IN_LOCAL_MODE = 
            new FastProperty.BooleanProperty("netflix.cryptexclient.localMode", false);
        public static final FastProperty.BooleanProperty IS_USING_PKCS5_OVERRIDE =
            new FastProperty.BooleanProperty("netflix.cryptexclient.pkcs5PadOverride", false);
        public static final FastProperty.BooleanProperty IS_USING_PGO = 
            new FastProperty.BooleanProperty("com.netflix.cryptexclient.clientcrypto.usePgo", false);
        public static final FastProperty.IntProperty RANDOM_RESEED_PERIOD_MS = 
            new FastProperty.IntProperty("netflix.cryptexclient.reseedPeriod", Constants.DEFAULT_RESEED_PERIOD_MS); // a day
        public static final FastProperty.BooleanProperty IS_ALLOWING_NULL_KEY =
            new FastProperty.BooleanProperty("netflix.cryptexclient.allowingNullKey", false);
    }
    
}
