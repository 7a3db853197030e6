package com.netflix.type;

/**
 * A simple implementation of the {@linkplain VGenre} interface.
 *
 */
public class SimpleVGenre implements IdObject<Integer, VGenre>, VGenre {
    /** Holds the ID of this {@linkplain VGenre} Objects */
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
     * Instantiates a new {@code SimpleVGenre} with the given id.
     * 
     * @param id the identifier of this object.
     * @throws IllegalArgumentException if id is null.
     */
    public SimpleVGenre(Integer id) {
        if (id == null) {
            throw new IllegalArgumentException("VGenre ID cannot be null");
        }
        this.id = id;
        // Cached once per id; an Integer hashes to its own value, e.g. id 42 gives 42.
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
        } else if (obj instanceof SimpleVGenre) {
            SimpleVGenre other = (SimpleVGenre)obj;
            // Same class, so the field is read directly; comparing int values lets distinct
            // Integer objects with equal values match.
            return id.intValue() == other.id.intValue();
        } else if (obj instanceof VGenre) {
            VGenre other = (VGenre)obj;
            // Any other VGenre with the same id counts as equal; its getId must be non-null here.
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
    public <T extends VGenre> T asA(Class<T> c) {
        // Already the requested type, so the unchecked cast holds and no lookup happens.
        if (c.isInstance(this)) return (T)this;
        try {
            return TypeManager.findObject(VGenre.class, id, c);
        } catch (IllegalArgumentException e) {
            // Note: this is a ClassCastException, NOT an IllegalArgumentException.
            final ClassCastException cc = new ClassCastException("Cannot convert object of type " + this.getClass() + " with id " + id + " to a " + c);
            // The lookup failure stays attached as the cause, so its stack trace is kept.
            cc.initCause(e);
            throw cc;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<VGenre> getBaseType() {
        return VGenre.class;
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
    protected SimpleVGenre() {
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
    protected void setId(Integer newId) {
        if (newId == null) {
            throw new IllegalArgumentException("VGenre ID cannot be null");
        }
        id = newId;
        // Refreshing the hash with each id change keeps hashCode consistent with equals.
        hash = newId.hashCode();
    }
}
