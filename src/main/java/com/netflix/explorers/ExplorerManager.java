/*
 * Registry of explorer modules, keyed by their names.
 */
package com.netflix.explorers;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Singleton;

/**
 * The explorers of the application, by name.
 */
@Singleton
public class ExplorerManager {

    /**
     * A ConcurrentSkipListMap keeps the explorers sorted by name and allows concurrent
     * registration.
     */
    private final Map<String, AbstractExplorerModule> explorers = new ConcurrentSkipListMap<String, AbstractExplorerModule>();

    public void registerExplorer(AbstractExplorerModule explorer) {
        // Registering a second explorer with the same name replaces the first.
        explorers.put(explorer.getName(), explorer);
    }
}
