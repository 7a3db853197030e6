package com.netflix.eventbus.persistence;

import com.netflix.eventbus.persistence.fastproperties.FastPropertiesPersistenceHandler;

/**
 * Holds the persistence handler of the event bus: the properties based one.
 */
public class PersistenceHandlerProvider {

    private static final PersistenceHandler HANDLER = new FastPropertiesPersistenceHandler();

    public static PersistenceHandler getPersistenceHandler() {
        return HANDLER;
    }
}
