/*
 * Stand-in for the outside library start-up API (com.netflix.library): starts the libraries
 * named in a list, in its order, and shuts all started libraries down in the reverse order.
 */
package com.netflix.library;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class NFLibraryRegistry {

    private NFLibraryRegistry() {
    }

    /**
     * Starts the libraries whose class names the list gives, separated by commas (the value of
     * the property com.netflix.library.list).
     */
    public static void initAllLibraries(String libraryList) throws NFLibraryException {
        for (String className : libraryList.split(",")) {
            className = className.trim();
            if (className.length() == 0) {
                continue;
            }
            Class<? extends INFLibrary> libClass;
            try {
                libClass = Class.forName(className).asSubclass(INFLibrary.class);
            } catch (ClassNotFoundException e) {
                throw new NFLibraryException("No library class " + className, e);
            } catch (ClassCastException e) {
                throw new NFLibraryException(className + " is not an INFLibrary", e);
            }
            NFLibraryManager.initLibrary(libClass, new Properties(), true, false);
        }
    }

    /**
     * Shuts down every started library, the last started first; the first failure is thrown
     * after the others were shut down.
     */
    public static void shutdownAllLibraries() throws NFLibraryException {
        List<Class<? extends INFLibrary>> libraries = NFLibraryManager.getStartedLibraries();
        Collections.reverse(libraries);
        NFLibraryException failure = null;
        for (Class<? extends INFLibrary> libClass : libraries) {
            try {
                NFLibraryManager.shutdownLibrary(libClass);
            } catch (NFLibraryException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
