package com.netflix.type;

/**
 * A simple implementation of the {@linkplain VTag} interface.
 * 
 */
public class SimpleVTag implements IdObject<Integer, VTag>, VTag {
    /** Holds the ID of this {@linkplain VTag} Objects */
    private Integer id;
    /** Holds the (computed) hash code value of this object */
    private transient int hash;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final Integer getId() {
        return id;
    }

    /**
     * Instantiates a new {@code SimpleVTag} with the given id.
     * 
     * @param id the identifier of this object.
     * @throws IllegalArgumentException if id is null.
     */
    public SimpleVTag(Integer id) {
        if (id == null) {
            throw new IllegalArgumentException("VTag ID cannot be null");
        }
        this.id = id;
        // Computed once here; an Integer hashes to its own value, so id 9 gives hash 9.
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
        } else if (obj instanceof SimpleVTag) {
            SimpleVTag other = (SimpleVTag)obj;
            // Same class, so the field is read directly; comparing int values makes distinct
            // Integer objects with the same value equal.
            return id.intValue() == other.id.intValue();
        } else if (obj instanceof VTag) {
            VTag other = (VTag)obj;
            // Any other VTag with the same id is equal as well; its getId must not return null.
            return id.intValue() == other.getId().intValue();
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
    public <T extends VTag> T asA(Class<T> c) {
        // Already the requested type, so the unchecked cast holds and no lookup is needed.
        if (c.isInstance(this)) return (T)this;
        try {
            return TypeManager.findObject(VTag.class, id, c);
        } catch (IllegalArgumentException e) {
            // Note: this is a ClassCastException, NOT an IllegalArgumentException.
            final ClassCastException cc = new ClassCastException("Cannot convert object of type " + this.getClass() + " with id " + id + " to a " + c);
            // Keeps the lookup failure as the cause so its stack trace is not lost.
            cc.initCause(e);
            throw cc;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<VTag> getBaseType() {
        return VTag.class;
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
    protected SimpleVTag() {
        // setId must run before equals or asA, which both dereference id; hashCode returns 0
        // meanwhile.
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
    protected void setId(Integer newId) {
        if (newId == null) {
            throw new IllegalArgumentException("VTag ID cannot be null");
        }
        id = newId;
        // Refreshing the hash with each id change keeps hashCode consistent with equals.
        hash = newId.hashCode();
    }

}
