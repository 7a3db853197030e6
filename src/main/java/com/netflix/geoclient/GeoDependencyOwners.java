package com.netflix.geoclient;

import com.netflix.platform.dependencycommand.NFDependencyOwner;

/**
 * Dependency command owners used for the Geo Client calls.
 */
public enum GeoDependencyOwners implements NFDependencyOwner {
    /**
     * Renaming a constant changes its name() value and any lookup by name.
     */
    GEOCLIENTGET, GEO_LOOKUP,
    GEO_LOOKUP_FALLBACK,
}
