/*
 * Wraps one IdObjectManager and passes each lookup through unchanged, counting results in two
 * atomic counters that any thread may read or reset.
 */
package com.netflix.type;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A manager as {@link TypeManager} holds it once registered: it hands lookups on and counts the
 * objects found and missed (shown by {@link TypeManagerMBean}).
 */
public class RegisteredIdObjectManager<ID, B extends IdObject<ID, B>> implements IdObjectManager<ID, B> {
    private final IdObjectManager<ID, B> manager;
    private final AtomicLong numHits = new AtomicLong();
    private final AtomicLong numMisses = new AtomicLong();

    public RegisteredIdObjectManager(IdObjectManager<ID, B> manager) {
        this.manager = manager;
    }

    public IdObjectManager<ID, B> getManager() {
        return manager;
    }

    public Class<ID> getIdType() {
        return manager.getIdType();
    }

    public Class<B> getBaseType() {
        return manager.getBaseType();
    }

    /**
     * The finally block counts every call. A non-null result is a hit; a null result, or an
     * exception from the wrapped manager that leaves obj null, is a miss, and the exception still
     * propagates. Two found, one null and one thrown give hits 2, misses 2.
     */
    public <T extends B> T findObject(ID id, Class<T> desiredType, boolean createIfNeeded) {
        T obj = null;
        try {
            obj = manager.findObject(id, desiredType, createIfNeeded);
            return obj;
        } finally {
            if(obj != null)
                numHits.incrementAndGet();
            else
                numMisses.incrementAndGet();
        }
    }

    public long getNumHits() {
        return numHits.get();
    }

    /**
     * The setters let a caller reset the counters, e.g. to 0.
     */
    public void setNumHits(long value) {
        numHits.set(value);
    }

    public long getNumMisses() {
        return numMisses.get();
    }

    public void setNumMisses(long value) {
        numMisses.set(value);
    }
}
