package com.netflix.type;

/**
 * A simple implementation of the {@linkplain VGenreDisplayMode} interface.
 * 
 */
public class SimpleVGenreDisplayMode implements IdObject<Integer, VGenreDisplayMode>, VGenreDisplayMode {
    /** Holds the ID of this {@linkplain VGenreDisplayMode} Objects */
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
     * Instantiates a new {@code SimpleVGenreDisplayMode} with the given id.
     * 
     * @param id the identifier of this object.
     * @throws IllegalArgumentException if id is null.
     */
    public SimpleVGenreDisplayMode(Integer id) {
        if (id == null) {
            throw new IllegalArgumentException("VGenreDisplayMode ID cannot be null");
        }
        this.id = id;
        // Computed once here; an Integer hashes to its own value, so id 7 gives hash 7.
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
        } else if (obj instanceof SimpleVGenreDisplayMode) {
            SimpleVGenreDisplayMode other = (SimpleVGenreDisplayMode)obj;
            // Same class, so the field is read directly; int comparison makes distinct Integer
            // objects with the same value equal.
            return id.intValue() == other.id.intValue();
        } else if (obj instanceof VGenreDisplayMode) {
            VGenreDisplayMode other = (VGenreDisplayMode)obj;
            // Any other VGenreDisplayMode with the same id is equal as well; its getId must not
            // return null.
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
    public <T extends VGenreDisplayMode> T asA(Class<T> c) {
        // Already the requested type, so the unchecked cast holds and no lookup is needed.
        if (c.isInstance(this)) return (T)this;
        try {
            return TypeManager.findObject(VGenreDisplayMode.class, id, c);
        } catch (IllegalArgumentException e) {
            // Note: this is a ClassCastException, NOT an IllegalArgumentException.
            final ClassCastException cc = new ClassCastException("Cannot convert object of type " + this.getClass() + " with id " + id + " to a " + c);
            // Attaches the lookup failure as the cause so its stack trace is not lost.
            cc.initCause(e);
            throw cc;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<VGenreDisplayMode> getBaseType() {
        return VGenreDisplayMode.class;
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
    protected SimpleVGenreDisplayMode() {
        // setId must be called before equals or asA, both of which dereference id; hashCode
        // returns 0 until then.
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
            throw new IllegalArgumentException("VGenreDisplayMode ID cannot be null");
        }
        id = newId;
        // The cached hash must follow the id so hashCode keeps agreeing with equals.
        hash = newId.hashCode();
    }
}
