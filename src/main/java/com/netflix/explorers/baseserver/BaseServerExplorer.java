/*
 * Registers a singleton explorer module named baseserver with the injected ExplorerManager once
 * initialize runs. It also exposes a dynamic event-bus flag and a generator of unique client ids.
 * Guice uses the injected constructor, and @PostConstruct makes initialize run after construction.
 */
package com.netflix.explorers.baseserver;

import com.google.inject.Inject;
import com.netflix.config.FastProperty;
import com.netflix.explorers.AbstractExplorerModule;
import com.netflix.explorers.ExplorerManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.UUIDGenerator;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

/**
 * Explorers module for base server systems.
 */
@Singleton
public class BaseServerExplorer extends AbstractExplorerModule {

    private ILog LOG = LogManager.getLogger(BaseServerExplorer.class);

    /**
     * Read through get() on every isEnableEventBus call rather than cached in a field; defaults to
     * true.
     */
    private static final FastProperty.BooleanProperty enableEventBus = new FastProperty.BooleanProperty(
            "netflix.explorers.baseserver.enableEventBus", true);

    private ExplorerManager explorerManager;

    public BaseServerExplorer() {
        super("baseserver");
    }
    
    @Inject
    public BaseServerExplorer(ExplorerManager explorerManager) {
        super("baseserver");
        this.explorerManager = explorerManager;
        LOG.info("BaseServerExplorer created ");
    }

    @PostConstruct
    @Override
    public void initialize() {
        super.initialize();
        // The no-argument constructor leaves explorerManager null, so instances built that way
        // skip registration.
        if (explorerManager != null) {
            explorerManager.registerExplorer(this);
        }
    }

    public boolean isEnableEventBus() {
        return enableEventBus.get();
    }

    public String generateUniqueClientId() {
        return UUIDGenerator.generateId();
    }
}
