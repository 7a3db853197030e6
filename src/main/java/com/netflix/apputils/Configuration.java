package com.netflix.apputils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * A configuration utility class.
 */
@Deprecated
public class Configuration {

    /**
     * Initialize the system properties using configuration.properties from all jars on the class loader.
     * All properties are added to the system properties unless the name already has a value.
     * Any 'secure' or external configuration should have already been added to the system properties
     * so default values should exist for all variables specified in any configuration defaults.
     */
    public static void initialize(ClassLoader from) throws Exception {
        // System.getProperties is the live map, so added defaults are visible to getParameter at
        // once.
        addDefaults(System.getProperties(), getModuleDefaults(from));
    }

    /**
     * Return the value for a configuration parameter.
     */
    public static String getParameter(String name) {
        return System.getProperty(name);
    }

    private static void addDefaults(Map into, Map from) {
        for(Object item : from.entrySet()) {
            Map.Entry entry = (Map.Entry)item;
            Object key = entry.getKey();
            // First value wins: existing system properties are never overwritten, and among
            // resources the earlier one keeps a key.
            if (!into.containsKey(key)) {
                into.put(key, entry.getValue());
            }
        }
    }

    private static Properties getModuleDefaults(ClassLoader from) throws IOException {
        // Reads every matching resource the loader returns, in the loader's order.
        Enumeration<URL> resources = from.getResources("META-INF/Netflix/configuration.properties");
        Properties defaults = new Properties();

        while(resources.hasMoreElements()) {
            Properties resource = new Properties();

            InputStream stream = resources.nextElement().openStream();
            try {
                resource.load(stream);
            } finally {
                // Closed even when load throws; the exception then propagates and stops
                // initialize.
                stream.close();
            }

            addDefaults(defaults, resource);
        }

        return defaults;
    }
}
