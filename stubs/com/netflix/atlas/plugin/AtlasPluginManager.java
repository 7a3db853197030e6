/*
 * Stand-in for the outside metrics-backend plugin library (com.netflix.atlas): a plain library the
 * server start initializes and shuts down. The backend it would publish to can't be had here, so it
 * loads its configuration ("atlas-plugin") and publishes nothing.
 */
package com.netflix.atlas.plugin;

import com.google.inject.Singleton;
import com.netflix.config.NetflixConfiguration;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;

import java.util.Properties;

@Singleton
public class AtlasPluginManager implements INFLibrary {

    public static final String NAME = "atlas-plugin";

    private static final AtlasPluginManager INSTANCE = new AtlasPluginManager();

    public static AtlasPluginManager getInstance() {
        return INSTANCE;
    }

    public String getLibraryName() {
        return NAME;
    }

    public Properties getLibraryProperties() throws NFLibraryException {
        return NetflixConfiguration.getProperties(NetflixConfiguration.getConfigInstance().getNamedConfiguration(NAME));
    }

    public void loadProperties(Properties overrides, boolean loadSystemProps) throws NFLibraryException {
        try {
            NFLibraryHelper.loadCascadedConfiguration(NAME, overrides, loadSystemProps);
        } catch (Exception e) {
            throw new NFLibraryException(e);
        }
    }

    public void initLibrary() throws NFLibraryException {
    }

    public void shutdownLibrary() throws NFLibraryException {
    }
}
