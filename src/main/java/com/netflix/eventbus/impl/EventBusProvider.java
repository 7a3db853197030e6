package com.netflix.eventbus.impl;

import com.netflix.eventbus.persistence.PersistenceHandlerProvider;
import com.netflix.eventbus.spi.EventBus;

/**
 * Holds the one event bus of the process. The first call creates it and starts the persistence
 * handler that applies the cluster wide filter configuration to it.
 */
public class EventBusProvider {

    private static volatile EventBus eventBus;

    public static EventBus getEventBus() {
        if (null == eventBus) {
            synchronized (EventBusProvider.class) {
                if (null == eventBus) {
                    eventBus = new EventBusImpl();
                    PersistenceHandlerProvider.getPersistenceHandler().start();
                }
            }
        }
        return eventBus;
    }
}
