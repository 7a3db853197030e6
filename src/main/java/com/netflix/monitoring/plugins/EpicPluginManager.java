/*
 * Lifecycle library that builds one EpicPlugin from the instance info and the discovery client,
 * usable either through dependency injection or as a static singleton when the lifecycle mode is
 * NFLIBRARY. initLibrary fetches the discovery client and calls init, which creates the plugin
 * only on its first call; shutdownLibrary shuts the plugin down and clears it. getClient and
 * getPlugin return null before init or after shutdown.
 */
package com.netflix.monitoring.plugins;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.aws.AWSManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileNotFoundException;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Lifecycle manager for EPIC.
 */
@Singleton
@NFProperties("epicplugin")
public class EpicPluginManager implements INFLibrary {
    public static final String NAME = "epicplugin";

    private static final ILog LOGGER = LogManager.getLogger(EpicPluginManager.class);
    /**
     * Only NFLIBRARY mode creates the static instance; in any other mode it stays null and the
     * injector builds the object.
     */
    private static final EpicPluginManager INSTANCE = (LifecycleMode.get() == LifecycleMode.NFLIBRARY)
        ? new EpicPluginManager()
        : null;

    private EpicPlugin plugin;
    private final DiscoveryManager discoveryMgr;
    private final ApplicationInfoManager appInfoMgr;
    private final WriterFactory writerFactory;

    @Inject
    EpicPluginManager(WriterFactory writerFactory) {
        LOGGER.debugf("writerFactory injected to EpicPluginManager: %s", writerFactory);
        this.writerFactory = writerFactory;
        this.discoveryMgr = DiscoveryManager.getInstance();
        this.appInfoMgr = ApplicationInfoManager.getInstance();
    }

    private EpicPluginManager() {
        this.discoveryMgr = DiscoveryManager.getInstance();
        this.appInfoMgr = ApplicationInfoManager.getInstance();
        // The static instance builds its own writer factory from the global AWSManager.
        this.writerFactory = new WriterFactory(AWSManager.getInstance());
    }

    public static EpicPluginManager getInstance() {
        // Outside NFLIBRARY mode this throws IllegalStateException instead of returning the null
        // instance.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in dependency injection mode");
        return INSTANCE;
    }

    @Override
    public String getLibraryName() {
        return NAME;
    }

    @Override
    public Properties getLibraryProperties() throws NFLibraryException {
        // Reads the named configuration "epicplugin" and converts it to Properties.
        return NetflixConfiguration.getProperties(NetflixConfiguration.getConfigInstance().getNamedConfiguration(NAME));
    }

    /**
     * Synchronized so concurrent calls create at most one plugin; later calls only log a warning.
     */
    private synchronized void init(ApplicationInfoManager appInfo, DiscoveryClient client) throws NFLibraryException {
        if (plugin != null) {
            // this is ok -- repeated calls / noop
            LOGGER.warn("init called more than once");
            return;
        }

        InstanceInfo info = appInfo.getInfo();
        if (info == null) {
            // shouldn't happen, but just in case
            throw new NFLibraryException("EPIC component depends on APPINFO");
        } else if (info.getDataCenterInfo().getName() == DataCenterInfo.Name.Amazon && client == null) {
            // no discovery client, but in aws! die!
            throw new NFLibraryException("EPIC component depends on DISCOVERY");
        } else {
            this.plugin = new EpicPlugin(writerFactory, info, client);
            LOGGER.info("Created EpicPlugin");
        }
    }

    @PostConstruct
    @Override
    public void initLibrary() throws NFLibraryException {
        DiscoveryClient client = discoveryMgr.getDiscoveryClient();
        init(appInfoMgr, client);
    }

    /**
     * Returns the same object as getPlugin.
     */
    public EpicPlugin getClient() {
        return plugin;
    }

    public EpicPlugin getPlugin() {
        return plugin;
    }

    @Override
    public void loadProperties(Properties overrides, boolean loadSystemProps) throws NFLibraryException {
        try {
            LOGGER.debug("loading properties for " + NAME);
            // Both checked exceptions from loading the cascaded configuration are rethrown wrapped
            // in NFLibraryException.
            NFLibraryHelper.loadCascadedConfiguration(NAME, overrides, loadSystemProps);
        } catch (ConfigurationException e) {
            throw new NFLibraryException(e);
        } catch (FileNotFoundException e) {
            throw new NFLibraryException(e);
        }
    }

    @PreDestroy
    @Override
    public void shutdownLibrary() throws NFLibraryException {
        // The null check makes repeated shutdown a no-op, and clearing the field lets a later init
        // build a new plugin.
        if (this.plugin != null) {
            this.plugin.shutdown();
            this.plugin = null;
        }
    }
}
