/*
 * Stand-in for the outside library start-up API (com.netflix.library): starts a library class
 * (its static getInstance(), else its no-argument constructor), loading its properties first,
 * and shuts it down; it keeps the started libraries in the order they started.
 */
package com.netflix.library;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

import com.netflix.config.NetflixConfiguration;
import com.netflix.lifecycle.NFProperties;

public class NFLibraryManager {
    private static final Map<Class<? extends INFLibrary>, INFLibrary> STARTED = new LinkedHashMap<Class<? extends INFLibrary>, INFLibrary>();

    private NFLibraryManager() {
    }

    public static void initLibrary(Class<? extends INFLibrary> libClass) throws NFLibraryException {
        initLibrary(libClass, new Properties(), true, false);
    }

    /**
     * Loads the library's properties (the given ones over its own files) and starts it. A library
     * already started is left as it is. Libraries are not registered as MBeans here.
     */
    public static void initLibrary(Class<? extends INFLibrary> libClass, Properties props, boolean registerLibraryMBean,
            boolean shouldLoadConfigToSystemProps) throws NFLibraryException {
        synchronized (STARTED) {
            if (STARTED.containsKey(libClass)) {
                return;
            }
        }
        INFLibrary library = instance(libClass);
        library.loadProperties(props == null ? new Properties() : props, shouldLoadConfigToSystemProps);
        library.initLibrary();
        synchronized (STARTED) {
            STARTED.put(libClass, library);
        }
    }

    /**
     * Shuts down a library that was started here; one that was not is left alone.
     */
    public static void shutdownLibrary(Class<? extends INFLibrary> libClass) throws NFLibraryException {
        INFLibrary library;
        synchronized (STARTED) {
            library = STARTED.remove(libClass);
        }
        if (library != null) {
            library.shutdownLibrary();
        }
    }

    /** The libraries started and not shut down, the first started first. */
    static List<Class<? extends INFLibrary>> getStartedLibraries() {
        synchronized (STARTED) {
            return new ArrayList<Class<? extends INFLibrary>>(STARTED.keySet());
        }
    }

    /**
     * The properties of the configuration named by the class's {@link NFProperties}, loading it
     * if it is not loaded yet.
     */
    public static Properties getLibraryNamedProperties(Class<?> libClass) throws ConfigurationException, FileNotFoundException {
        NFProperties annotation = libClass.getAnnotation(NFProperties.class);
        String name;
        if (annotation != null) {
            name = annotation.value();
        } else {
            INFLibrary started;
            synchronized (STARTED) {
                started = STARTED.get(libClass);
            }
            if (started == null) {
                throw new ConfigurationException("No configuration name for " + libClass.getName());
            }
            name = started.getLibraryName();
        }
        Configuration config = NetflixConfiguration.getConfigInstance().getNamedConfiguration(name);
        if (config == null) {
            NFLibraryHelper.loadCascadedConfiguration(name, null, false);
            config = NetflixConfiguration.getConfigInstance().getNamedConfiguration(name);
        }
        return NetflixConfiguration.getProperties(config);
    }

    private static INFLibrary instance(Class<? extends INFLibrary> libClass) throws NFLibraryException {
        try {
            try {
                Method getInstance = libClass.getDeclaredMethod("getInstance");
                if (Modifier.isStatic(getInstance.getModifiers())) {
                    getInstance.setAccessible(true);
                    INFLibrary library = libClass.cast(getInstance.invoke(null));
                    if (library != null) {
                        return library;
                    }
                }
            } catch (NoSuchMethodException e) {
                // no factory method: the constructor below
            }
            Constructor<? extends INFLibrary> constructor = libClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new NFLibraryException("Cannot create library " + libClass.getName(), e.getCause());
        } catch (Exception e) {
            throw new NFLibraryException("Cannot create library " + libClass.getName(), e);
        }
    }
}
