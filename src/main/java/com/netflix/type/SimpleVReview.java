package com.netflix.type;

/**
 * A simple implementation of the {@linkplain VReview} interface.
 * 
 */
public class SimpleVReview implements IdObject<Long, VReview>, VReview {
    /** Holds the ID of this {@linkplain VReview} Objects */
    private Long id;
    /** Holds the (computed) hash code value of this object */
    private transient int hash;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final Long getId() {
        return id;
    }

    /**
     * Instantiates a new {@code SimpleVReview} with the given id.
     * 
     * @param id the identifier of this object.
     * @throws IllegalArgumentException if id is null.
     */
    public SimpleVReview(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("VReview ID cannot be null");
        }
        this.id = id;
        // Cached once per id; Long hashing folds the two halves, e.g. id 5000000000 gives
        // 705032705.
        this.hash = id.hashCode();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof SimpleVReview) {
            SimpleVReview other = (SimpleVReview)obj;
            // Same class, so the field is read directly; comparing long values lets distinct Long
            // objects with equal values match.
            return id.longValue() == other.id.longValue();
        } else if (obj instanceof VReview) {
            VReview other = (VReview)obj;
            // Any other VReview with the same id is equal too; its getId must be non-null here.
            return id.longValue() == other.getId().longValue();
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode() {
        return hash;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
    public <T extends VReview> T asA(Class<T> c) {
        // Already the requested type, so the unchecked cast holds and no lookup is done.
        if (c.isInstance(this)) return (T)this;
        try {
            return TypeManager.findObject(VReview.class, id, c);
        } catch (IllegalArgumentException e) {
            // Note: this is a ClassCastException, NOT an IllegalArgumentException.
            final ClassCastException cc = new ClassCastException("Cannot convert object of type " + this.getClass() + " with id " + id + " to a " + c);
            // Keeps the lookup failure as the cause so its stack trace survives.
            cc.initCause(e);
            throw cc;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<VReview> getBaseType() {
        return VReview.class;
    }

    /**
     * Custom implementation of toString() which should provide most of
     * the needed information in a nicely formatted way.
     * 
     * @return a String representation of this.
     */
     @Override
     public String toString() {
         return TypeManager.objectToString(this);
     }
    
    /**
     * A zero-arg constructor for subclasses; leaves the id unset until {@linkplain #setId} is called.
     */
    protected SimpleVReview() {
        // setId must run before equals or asA, which dereference id; hashCode returns 0 until
        // then.
        id = null;
        hash = 0;
    }
    
    /**
     * Allows subclasses to set the id of an object. Should only be used by subclasses that do not take an
     * {@linkplain IdObject}.
     * 
     * @param newId the new ID to use for this Object.
     * @throws IllegalArgumentException if newId is null.
     */
    protected void setId(Long newId) {
        if (newId == null) {
            throw new IllegalArgumentException("VReview ID cannot be null");
        }
        id = newId;
        // Refreshing the hash with every id change keeps hashCode consistent with equals.
        hash = newId.hashCode();
    }

}
