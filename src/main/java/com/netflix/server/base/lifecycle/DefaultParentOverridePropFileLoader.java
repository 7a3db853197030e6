/*
 * Loads one override properties file through NetflixConfiguration. It returns true on success and
 * false only when the file is not found; any other exception propagates to the caller.
 */
package com.netflix.server.base.lifecycle;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileNotFoundException;

public class DefaultParentOverridePropFileLoader implements ParentOverridePropFileLoader {
    private static final ILog LOG = LogManager.getLogger(DefaultParentOverridePropFileLoader.class);

    @Override
    public boolean loadOverridePropFile(String name) throws Exception {
        boolean returnValue = false;
        try {
            NetflixConfiguration.loadApplicationOverridePropertiesFile(name);
            // Set only after the load call returns without throwing.
            returnValue = true;
            LOG.info("Loaded config file " + name);
        } catch (FileNotFoundException e) {
            LOG.info("Config file " + name + " not found: " + e.toString());
        }
        return returnValue;
    }
}
