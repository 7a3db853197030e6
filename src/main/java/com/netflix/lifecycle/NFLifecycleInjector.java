package com.netflix.lifecycle;

/**
 * Facts about the dependency-injection start of the platform.
 */
public final class NFLifecycleInjector {
    /** The platform's packages of REST resources. */
    private static final String[] STANDARD_PACKAGES = {
        "com.netflix.eventbus.resource",
        "com.netflix.explorers.baseserver.resources",
        "com.netflix.status.resources"
    };

    private NFLifecycleInjector() {
    }

    /** The packages scanned for the platform's own components when the application names none. */
    public static String[] getStandardPackages() {
        return STANDARD_PACKAGES.clone();
    }
}
