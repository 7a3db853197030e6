package com.netflix.server.base;

import com.google.common.base.Throwables;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.atlas.plugin.AtlasPluginManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.GeoClientManager;
import com.netflix.karyon.server.InitializationPhaseInterceptor;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryManager;
import com.netflix.library.NFLibraryRegistry;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.plugins.EpicPluginManager;
import com.netflix.platform.core.PlatformManager;
import com.netflix.server.base.lifecycle.AppPropertiesLoader;
import com.netflix.server.base.lifecycle.BaseServerListener;
import com.netflix.server.base.lifecycle.DefaultAppPropertiesLoader;
import com.netflix.server.base.lifecycle.DefaultParentOverridePropFileLoader;
import com.netflix.server.base.lifecycle.ParentOverridePropFileLoader;

import edu.umd.cs.findbugs.annotations.OverrideMustInvoke;

import java.util.Properties;
import java.util.Stack;

import javax.inject.Provider;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Bootstraps configuration, common libraries and monitoring plugins when the servlet context
 * starts, then calls the subclass initialize hook. Only the first instance to finish startup is
 * recorded as the server for the JVM.
 */
public abstract class BaseServer implements ServletContextListener  {
	
    private static final String NETFLIX_GEOCLIENT_BACKGROUND_CACHE_WARMUP_PROP_NAME = "netflix.geoclient.background-cache-warmup";
    
    private static final String DEFAULT_CONFIG_NAME = "application";
    
    private static final String APPINFO_NAME_PROP = "netflix.appinfo.name";
    private static final String APPINFO_VERSION_PROP = "netflix.appinfo.version";
    private static final String ENV_ENVIRONMENT_VARIABLE  = "NETFLIX_ENVIRONMENT";
    private static final String DEFAULT_ENV = "dev";
    private static final String SDB_PROPERTIES_PROP = "netflix.server.base.sdb_properties.enable";
    private static final String EPIC_PLUGIN_PROP = "netflix.server.base.epic_plugin.enable";
    private static final String ATLAS_PLUGIN_PROP = "netflix.server.base.atlas_plugin.enable";
    
    static {
    	// Need to initialize properties and install configurations as soon as possible, so 
    	// this needs to go first even before getLogger
    	BaseServerListener.setArchaiusSystemProperties();		
    }
    
    private static final ILog LOG = LogManager.getLogger(BaseServer.class);

    private static final String LIBRARY_LIST_PROP = "com.netflix.library.list";
    private static final String PROP_SERVETRAFFIC_ATSTARTUP = "netflix.appinfo.traffic.enabled";
	/**
	 * Set only after startup has fully succeeded, so it also marks whether contextDestroyed has
	 * anything to shut down.
	 */
	private static volatile BaseServer server=null;
	private final Provider<PlatformManager> platformManagerProvider;
	private final Provider<AtlasPluginManager> atlasPluginProvider;
	private final Provider<EpicPluginManager> epicPluginProvider;
	private final ParentOverridePropFileLoader parentOverridePropFileLoader;
	private final AppPropertiesLoader appPropertiesLoader;
    private final String configName;
    private final Stack<Class<? extends INFLibrary>> libs;
    private final String defaultName;
    private final String defaultVersion;
    
    private BaseLogger infoLogger = null;
	
	protected BaseServer() {
		this(null, null, null, null,  null, DEFAULT_CONFIG_NAME, null, null);
	}
	
	protected BaseServer(String appName, String  appVersion) {
		this(null, null, null, null, null, DEFAULT_CONFIG_NAME, appName, appVersion);
	}
	
	protected BaseServer(String configName) {
		this(null, null, null, null, null, configName, null, null);
	}
	
	protected BaseServer(String configName, String appName, String  appVersion) {
		this(null, null, null, null, null, configName, appName, appVersion);
	}
	
	protected BaseServer(Provider<PlatformManager> platformManagerProvider, 
			Provider<AtlasPluginManager> atlasPluginProvider, 
			Provider<EpicPluginManager> epicPluginProvider, 
			AppPropertiesLoader appPropertiesLoader,
			ParentOverridePropFileLoader parentOverridePropFileLoader, 
			String configName, String appName, String  appVersion) {
		
		this.platformManagerProvider = platformManagerProvider;
		this.atlasPluginProvider = atlasPluginProvider;
		this.epicPluginProvider = epicPluginProvider;
		this.appPropertiesLoader = (null == appPropertiesLoader) ?
				new DefaultAppPropertiesLoader() : appPropertiesLoader;
		
		this.parentOverridePropFileLoader = (null == parentOverridePropFileLoader) ?
				new DefaultParentOverridePropFileLoader() : parentOverridePropFileLoader;
		this.configName = configName;
		this.libs = new Stack<Class<? extends INFLibrary>>();
		this.defaultName = appName;
		this.defaultVersion = appVersion;
	}
	
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_EXIT")
	@OverrideMustInvoke
	public void contextInitialized(ServletContextEvent sce)  {				
		// A second listener returns here without touching configuration or libraries.
		if(server!=null)  {
			LOG.warn("Server already initialized");
			return;
		}
		
		setUncaughtExceptionHandler();
		
		try {
			// Outside dependency-injection mode, HystirixInitializer is run by hand here.
			if(LifecycleMode.get()!=LifecycleMode.DEPENDENCY_INJECTION)
				new HystirixInitializer().onPhase(InitializationPhaseInterceptor.Phase.OnCreate);
				
			initNetflixConfiguration();
			Properties props = new Properties();
			
			// Set default value of servetraffic property to false.  This is there
			// to prevent the discovery client from registering with eureka before
			// initialization is completed.  Applications generally need to change this
			// to true after init is completed.
			// First get a NetflixConfiguration handle
			NetflixConfiguration configInstance  =NetflixConfiguration.getConfigInstance();
			// Then check there is already an override for the serve traffic property.
			boolean appDefinedServeTrafficProp = configInstance.containsKey(PROP_SERVETRAFFIC_ATSTARTUP);
			// The false default is written to both the live configuration and the Properties
			// handed to each library initialized below.
			if (!appDefinedServeTrafficProp) {
				// There is no such override property so set it to false.
				// Use both the configuration system dynamic property or a regular property
				configInstance.setProperty(PROP_SERVETRAFFIC_ATSTARTUP, false);
				props.setProperty(PROP_SERVETRAFFIC_ATSTARTUP, Boolean.FALSE.toString());
			}
			
			// initialize some common libraries as soon as we can (platform explicitly, the others through the library list)
			if(platformManagerProvider != null)
				platformManagerProvider.get();
			else {
				// Fall back to doing init manually
				
				String libList = configInstance.getString(LIBRARY_LIST_PROP);
				
				// A configured library list takes over entirely from the single PlatformManager
				// fallback.
				if(libList!=null)
					NFLibraryRegistry.initAllLibraries(libList);
				else
					initLibrary(PlatformManager.class, props);
			}
			
            // Defaults to true. A plugin failure is logged and startup goes on, but initLibrary
            // only catches NFLibraryException, so any other runtime exception still aborts
            // startup.
            if(NetflixConfiguration.getInstance().getBoolean(EPIC_PLUGIN_PROP, true))  {
                // We run the following part independently of the above, so we will try
                // to start Epic (and add it to the list of libs which have to be shutdown)
                // even in cases like where we registered some other libs from the libstring
            	// epicPluginProvider is used in preference to initLibrary
            	if(epicPluginProvider!=null)  {
            		try {
            			epicPluginProvider.get();
            			
            		}  catch (Exception e)  {
            			LOG.warn("failed to inject and start epic plugin", e);
            		}
            	}  else {
            		try {
            			initLibrary(EpicPluginManager.class, props);
            		}  catch(NFLibraryException e)  {
            			LOG.warn("Failed to start epic plugin", e);
            		}
            	}
            }
            
          if(NetflixConfiguration.getInstance().getBoolean(ATLAS_PLUGIN_PROP, true))  {
              // We run the following part independently of the above, so we will try
              // to start Atlas (and add it to the list of libs which have to be shutdown)
              // even in cases like where we registered some other libs from the libstring
          	// atlasPluginProvider is used in preference to initLibrary
          	if(atlasPluginProvider !=null)  {
          		try {
          			atlasPluginProvider.get();
          			
          		}  catch (Exception e)  {
          			LOG.warn("failed to inject and start Atlas plugin", e);
          		}
          	}  else {
          		try {
          			initLibrary(AtlasPluginManager.class, props);
          		}  catch(NFLibraryException e)  {
          			LOG.warn("Failed to start Atlas plugin", e);
          		}
          	}
          }

            
            // Runs after platform and plugins, so subclasses can rely on them being up.
            initialize(props, sce);
            
            this.infoLogger = makeBaseLogger();
            // makeBaseLogger may return null, which turns stats logging off.
            if (infoLogger != null) infoLogger.initialize();
            
            // Initialize geo (if configured so).
            if(LifecycleMode.get()==LifecycleMode.NFLIBRARY && shouldInitGeo())
                initLibrary(GeoClientManager.class, props);

            // Only an app that left the property undefined is switched UP here; apps that define
            // it control their own status.
            if (!appDefinedServeTrafficProp) {
                // Finally enable traffic
                ApplicationInfoManager.getInstance().setInstanceStatus(InstanceInfo.InstanceStatus.UP);
            }
            server = this;
            LOG.info(getAppName() + " initialization completed");
            
		} catch (Throwable e) {
			e.printStackTrace();
			LOG.error(getAppName() + " Startup failed: ", e);
			// Abort
			System.exit(1);
		} 	
	}

	/**
	 * Besides answering, this switches on geoclient background cache warmup when geo is enabled,
	 * so it must run before GeoClientManager is created.
	 */
	public static boolean shouldInitGeo() {
	    boolean shouldInit = NetflixConfiguration.getConfigInstance().getBoolean("netflix.server.base.geo_ip.enable", false);
	    if (shouldInit) {
	        // Geo is enabled, so turn on the background cache warmup
	        NetflixConfiguration.getConfigInstance().setProperty(NETFLIX_GEOCLIENT_BACKGROUND_CACHE_WARMUP_PROP_NAME, "true");
	    }
	    return shouldInit;
	}
	
	
	
	/**
	 * Loads application specific properties. Sub-classes may normally ignore this
	 * method (ie, use the base class). However, if required, sub-classes may
	 * override this method in order to change or augment the way in which
	 * application specific properties are loaded. On this path, BaseServer invoke
	 * this method at the appropriate time during the initialization process.
	 * 
	 * @throws Exception
	 */
	protected void loadAppProperties() throws Exception  {
		this.appPropertiesLoader.load(this.configName);
	}
	
	protected boolean loadOverridePropFile(String fileName) throws Exception   {
		return this.parentOverridePropFileLoader.loadOverridePropFile(fileName);
	}
	
	protected void loadDynamicProperties() throws Exception {
		// Setup dynamic properties for SDB, if enabled
		String datacenter = NetflixConfiguration.getDatacenter();
        // SimpleDB properties are on by default only in the "cloud" datacenter; the property
        // overrides this either way.
        boolean sdbDefault = ("cloud".equals(datacenter)); // if not overridden, enable only in the "cloud" datacenter
        
        // Check a prop to see if SDB properties needs to be loaded
        if(NetflixConfiguration.getInstance().getBoolean(SDB_PROPERTIES_PROP, sdbDefault))     {
        	NetflixConfiguration.loadSimpleDBPropertiesConfig();
        }
	}
	
	
	protected abstract void initialize(Properties props) throws Exception;
	
	/**
	 * The default ignores the event, so subclasses need to override only one of the two overloads.
	 */
	protected void initialize(Properties props, ServletContextEvent sce) throws Exception {
	    initialize(props);
	}
	
	@Override
	@OverrideMustInvoke
	public void contextDestroyed(ServletContextEvent sce) {
		
        // Runs before the initialization check, so the stats logger is closed even when startup
        // did not complete.
        if (infoLogger != null) {
            infoLogger.shutdown();
            infoLogger = null;
        }
	    			
		if(server==null)  {
			LOG.warn("Server not initialized");
			return;
		}
		
		LOG.info("Shutting down " + getAppName());
		try {			
			shutdown();	
			// PlatformManager is always shut down last, even when it came from the provider and
			// was never pushed onto libs.
			shutdownLib(PlatformManager.class);
		}  catch(Exception ie)  {
			ie.printStackTrace();
			LOG.error("Server shut down failed", ie);
		}

		LOG.info("Shut down complete");
	}
		
	private void initNetflixConfiguration()  {
		try {
			String env = NetflixConfiguration.getEnvironment();
			
			// An empty string counts as unset. The order is configuration first, then the
			// NETFLIX_ENVIRONMENT variable, then "dev".
			if(env==null || "".equals(env))  {
			    env = System.getenv(ENV_ENVIRONMENT_VARIABLE);
			    if(env==null || "".equals(env))
                {
			        LOG.warn("netflix.environment was not set (Should be set as a JVM argument using -D on the java cmdline)!!! Using env=" + DEFAULT_ENV + " from default value");
			        env = DEFAULT_ENV;
			    } else {
		            LOG.info("Using env=" + env + " from environment variable " + ENV_ENVIRONMENT_VARIABLE);
			    }
				NetflixConfiguration.setEnvironment(env);
			} else
				LOG.info("Using env=" + env + " from configuration");
			
			// By this point the environment has been resolved and stored.
			loadAppProperties();
	
			// An app id from the loaded properties wins over the constructor name; with neither,
			// startup fails.
			if(NetflixConfiguration.getAppId()==null)  {
				if(defaultName == null)
					throw new Exception("Property " + APPINFO_NAME_PROP +  " not defined");
				NetflixConfiguration.setAppId(defaultName);
			}
					
			Object version = NetflixConfiguration.getInstance().getProperty(APPINFO_VERSION_PROP);
			if (version == null)  {
				// The fallback goes into a system property because getAppVersion reads only system
				// properties.
				if (defaultVersion != null)
					System.setProperty(APPINFO_VERSION_PROP, defaultVersion);
				else
					LOG.warn("Application version (property " + APPINFO_VERSION_PROP + ") not defined");
			}
			
			LOG.info("Starting server " + getAppName() + " env=" + NetflixConfiguration.getEnvironment());
			
			System.clearProperty("java.naming.factory.initial");	
			
			loadDynamicProperties();			
		}  catch(Exception e)  {
			LOG.error("Error during base server initialization", e);
			// Checked exceptions are wrapped unchecked, so contextInitialized's catch still aborts
			// startup.
			throw Throwables.propagate(e);
		}
	}
		
	/**
	 * Libraries are popped last-in first-out, so each one is shut down before any library
	 * initialized before it. One failure is logged and the rest still run.
	 */
	@OverrideMustInvoke
	protected void shutdown() throws Exception  {		
		// Stop request stats
		RequestStatsManager.getInstance().shutdown();		
		// close down libraries in reverse order
		while(!libs.empty())  {	
			try {
				shutdownLib(libs.pop());
			}  catch(Exception ie)  {
				LOG.warn("Server shut down failed", ie);
				ie.printStackTrace();
			}
		}
	}
	
	/**
	 * A class that is not an INFLibrary fails with ClassCastException. Libraries initialized
	 * before the failure stay in libs and are shut down later.
	 */
	protected final void initLibraries(Properties props, Class<?>... libClasses) throws NFLibraryException  {
		for(Class<?> lib : libClasses) {
			initLibrary(lib.asSubclass(INFLibrary.class), props);
		}
	}
	
	@OverrideMustInvoke
    protected void initLibrary(Class<? extends INFLibrary> libClass, Properties props) throws NFLibraryException {
        initLibrary(libClass, props, true);
    }

    private void initLibrary(Class<? extends INFLibrary> libClass, Properties props, boolean registerLibraryMBean) throws NFLibraryException {
        // Repeated requests for the same class are skipped, so every library is initialized and
        // later shut down only once.
        if (libs.contains(libClass)) {
            LOG.info("Library " + libClass.getName() + " already initialized");
        } else {
            LOG.info("Initializing library " + libClass.getName());
            NFLibraryManager.initLibrary(libClass, props, registerLibraryMBean, false);
            // Pushed only after a successful init, so a library that failed to start is never shut
            // down.
            libs.push(libClass);
        }
    }
	
	@OverrideMustInvoke
	protected void initLibrary(Class<? extends INFLibrary> libClass, String ... propsAndValues) throws NFLibraryException {		
		Properties props = new Properties();
		// Arguments are read as key/value pairs and a trailing unpaired key is dropped. For
		// example ("a","1","b") gives only a=1, and no arguments give empty properties.
		for(int i=1; i<propsAndValues.length; i=i+2)  {
			props.setProperty(propsAndValues[i-1], propsAndValues[i]);
		}
		initLibrary(libClass, props);
	}
	
	@OverrideMustInvoke
	protected void shutdownLib(Class<? extends INFLibrary> libClass) throws NFLibraryException {		
		LOG.info("Shutting down library " + libClass.getName());
		NFLibraryManager.shutdownLibrary(libClass);
	}
	
	protected void setUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(oldHandler));
	}
	
	/**
	 * Logs the failing thread's name, then passes the exception on to the handler installed before
	 * it.
	 */
	protected static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		
		private Thread.UncaughtExceptionHandler oldHandler;
		
		protected UncaughtExceptionHandler(Thread.UncaughtExceptionHandler oldHandler) {
			this.oldHandler = oldHandler;
		}
		
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			try {
				LOG.error(("from "+ t.getName()), e);
			} finally {
				if (oldHandler != null)
					oldHandler.uncaughtException(t, e);
			}
		}
		
		protected Thread.UncaughtExceptionHandler getOldHandler(){
			return oldHandler;
		}
	}
	
	/**
	 * Null until a contextInitialized call has fully completed.
	 */
	public static BaseServer getInstance()  {  return server;  }
	
	public String getConfigName()  {  return configName;  }
	
	public String getAppName() {  return NetflixConfiguration.getAppId();  }

	public String getAppVersion() {
		return System.getProperty(APPINFO_VERSION_PROP);
	}
	
    /**
     * @return a BaseLogger for logging stats. return null if no logging is required
     * over-ride to add stats loggers specific to applications
     */
    protected BaseLogger makeBaseLogger() {
        // The default always returns a logger; an override may return null to skip stats logging.
        return new BaseLogger();
    }
}
