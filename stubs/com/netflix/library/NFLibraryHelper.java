/*
 * Stand-in for the outside library start-up API (com.netflix.library): loads the cascaded
 * configuration of a library or application into NetflixConfiguration under its name.
 */
package com.netflix.library;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

import com.netflix.config.NetflixConfiguration;

public class NFLibraryHelper {

    private NFLibraryHelper() {
    }

    /**
     * Reads, from the class path or the working directory, those of <code>name.properties</code>,
     * <code>name-env.properties</code>, <code>dc-name.properties</code> and
     * <code>dc-name-env.properties</code> that exist, each over the ones before it, then puts the
     * given properties over them. The result becomes the named configuration <code>name</code>
     * of NetflixConfiguration; with shouldLoadConfigToSystemProps it is also copied into the
     * system properties.
     */
    public static void loadCascadedConfiguration(String name, Properties overrides, boolean shouldLoadConfigToSystemProps)
            throws ConfigurationException, FileNotFoundException {
        String env = NetflixConfiguration.getEnvironment();
        String dc = NetflixConfiguration.getDatacenter();
        Map<String, Object> merged = new LinkedHashMap<String, Object>();
        load(merged, name + ".properties");
        if (env != null && env.length() > 0) {
            load(merged, name + "-" + env + ".properties");
        }
        if (dc != null && dc.length() > 0) {
            load(merged, dc + "-" + name + ".properties");
            if (env != null && env.length() > 0) {
                load(merged, dc + "-" + name + "-" + env + ".properties");
            }
        }
        if (overrides != null) {
            for (String key : overrides.stringPropertyNames()) {
                merged.put(key, overrides.getProperty(key));
            }
        }
        MapConfiguration config = new MapConfiguration(merged);
        config.setDelimiterParsingDisabled(true);
        NetflixConfiguration.getConfigInstance().addNamedConfiguration(name, config);
        if (shouldLoadConfigToSystemProps) {
            for (Map.Entry<String, Object> e : merged.entrySet()) {
                System.setProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    private static void load(Map<String, Object> merged, String fileName) throws ConfigurationException {
        URL url = NetflixConfiguration.getResource(fileName);
        if (url == null) {
            return;
        }
        PropertiesConfiguration file = NetflixConfiguration.loadProperties(url);
        for (Iterator<String> it = file.getKeys(); it.hasNext();) {
            String key = it.next();
            merged.put(key, file.getProperty(key));
        }
    }
}
