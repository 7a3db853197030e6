package com.netflix.logging.messaging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds the {@link MessageBatcher}s of the process by name.
 */
public class BatcherFactory {

    private static final ConcurrentMap<String, MessageBatcher> batcherMap = new ConcurrentHashMap<String, MessageBatcher>();

    /**
     * Returns the batcher of that name, creating it over the given processor if there is none.
     */
    public static MessageBatcher createBatcher(String name, MessageProcessor processor) {
        MessageBatcher batcher = batcherMap.get(name);
        if (batcher == null) {
            synchronized (BatcherFactory.class) {
                batcher = batcherMap.get(name);
                if (batcher == null) {
                    batcher = new MessageBatcher(name, processor);
                    batcherMap.put(name, batcher);
                }
            }
        }
        return batcher;
    }

    /**
     * Returns the batcher of that name, or null if there is none.
     */
    public static MessageBatcher getBatcher(String name) {
        return batcherMap.get(name);
    }

    public static void removeBatcher(String name) {
        batcherMap.remove(name);
    }
}
