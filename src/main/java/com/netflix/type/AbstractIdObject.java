/*
 * Base for objects that hold an ID fixed at construction. Equality, hashing and text form all go
 * through TypeManager, and so does converting to another type, so a subclass supplies only
 * getBaseType.
 */
package com.netflix.type;

/**
 * Base class of {@code IdObject}s that hold their ID; equality, hash code and text form come
 * from {@link TypeManager}.
 */
public abstract class AbstractIdObject<ID, B extends IdObject<ID, B>> implements IdObject<ID, B> {
    private final ID id;

    protected AbstractIdObject(ID id) {
        this.id = id;
    }

    public final ID getId() {
        return id;
    }

    /**
     * Returns this when it already has the desired type. Otherwise it asks TypeManager for the
     * object of this base type with the same ID, and turns its IllegalArgumentException into the
     * ClassCastException that IdObject.asA promises, keeping the original as cause.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
    public <T extends B> T asA(Class<T> desiredType) {
        if(desiredType.isInstance(this))
            return desiredType.cast(this);
        try {
            return TypeManager.findObject(getBaseType(), id, desiredType);
        } catch(IllegalArgumentException e) {
            ClassCastException cc = new ClassCastException("Cannot convert object of type "+getClass()+" with id "+id+" to a "+desiredType);
            cc.initCause(e);
            throw cc;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return TypeManager.equalObjects(this, obj);
    }

    @Override
    public int hashCode() {
        return TypeManager.objectHashCode(this);
    }

    @Override
    public String toString() {
        return TypeManager.objectToString(this);
    }
}
