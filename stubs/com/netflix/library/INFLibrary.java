/*
 * Stand-in for the outside library start-up API (com.netflix.library): a library that the
 * platform starts, loading its properties first and shutting it down at the end.
 */
package com.netflix.library;

import java.util.Properties;

public interface INFLibrary {
    String getLibraryName();

    /** The library's properties as loaded. */
    Properties getLibraryProperties() throws NFLibraryException;

    /**
     * Loads the library's cascaded properties, the given ones over them; copies them into the
     * system properties when asked.
     */
    void loadProperties(Properties appOverrideProps, boolean shouldLoadConfigToSystemProps) throws NFLibraryException;

    void initLibrary() throws NFLibraryException;

    void shutdownLibrary() throws NFLibraryException;
}
