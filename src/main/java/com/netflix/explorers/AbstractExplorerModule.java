/*
 * Base class for a named explorer module. Its initialized flag starts false and is set by
 * initialize.
 */
package com.netflix.explorers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An explorer: a named group of admin pages and their REST resources.
 */
public abstract class AbstractExplorerModule {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractExplorerModule.class);

    private final String name;
    /**
     * The field is volatile so that a flag set on one thread is seen by isInitialized on others.
     */
    private volatile boolean initialized;

    protected AbstractExplorerModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * This only sets the flag and logs a line; a second call logs again.
     */
    public void initialize() {
        initialized = true;
        LOG.info("Explorer " + name + " initialized");
    }
}
