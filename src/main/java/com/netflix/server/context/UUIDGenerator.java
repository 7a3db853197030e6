package com.netflix.server.context;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates ids that are unique within the same JVM: a random UUID prefix plus a counter.
 */
public final class UUIDGenerator {
    private UUIDGenerator() {}

    private static final String PREFIX;
    static {
        PREFIX = UUID.randomUUID().toString() + "-";
    }
    
    /**
     * Counts from zero in each JVM; only the random prefix separates ids from different JVMs.
     */
    private static final AtomicLong COUNT = new AtomicLong();
    
    public static String generateId() {
        return PREFIX + COUNT.getAndIncrement();
    }
}
