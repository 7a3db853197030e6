/*
 * Loads layered property files by name, handing each file to an optional injected override loader
 * or, if there is none, to the parent loader.
 */
package com.netflix.server.base.lifecycle;

import com.google.inject.Inject;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

public class DefaultAppPropertiesLoader implements AppPropertiesLoader {
    
    private static final ILog LOGGER = LogManager.getLogger(DefaultAppPropertiesLoader.class);
    @Inject(optional = true)
    private BaseServerLifecycleOverridePropFileLoader overridePropertyLoader;
    @Inject
    private ParentOverridePropFileLoader parentOverridePropFileLoader;
    
    /**
     * Guice injects fields after the constructor runs, so this default is always installed first
     * and is overwritten when Guice injects the field.
     */
    public DefaultAppPropertiesLoader() {
        if(null == parentOverridePropFileLoader) {
            parentOverridePropFileLoader = new DefaultParentOverridePropFileLoader();
        }
    }
    
    @Override
    public void load(String configName) throws Exception {
        
            final String suffix = ".properties";
        // The other files are tried only if the base file loads. For example, config
        // "application", env "test" and dc "us" load application.properties,
        // application-test.properties, us-application.properties and
        // us-application-test.properties, in that order; the results of the later loads are
        // ignored.
        if (loadOverridePropFile(configName + suffix)) {
            String env = NetflixConfiguration.getEnvironment();
            String dc = NetflixConfiguration.getDatacenter();

            loadOverridePropFile(configName + "-" + env + suffix);
            if (dc != null && !"".equals(dc)) {
                loadOverridePropFile(dc + "-" + configName + suffix);
                loadOverridePropFile(dc + "-" + configName + "-" + env + suffix);
            }
        } else {
            LOGGER.warn("Config file " + configName + ".properties not found");
        }
        
    }

    private boolean loadOverridePropFile(String configName) throws Exception {
        // An injected override loader receives the parent loader so it can delegate to it.
        if(null != overridePropertyLoader) {
            return overridePropertyLoader.loadOverridePropFile(parentOverridePropFileLoader, configName);
        } else {
            return parentOverridePropFileLoader.loadOverridePropFile(configName);
        }
       
    }
}
