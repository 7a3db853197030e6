package com.netflix.type;

/**
 * A simple implementation of {@code Visitor} that
 * is based solely an integer ID. This class does not
 * perform any additional data checks or validation.
 */
public class SimpleVisitor implements IdObject<Long, Visitor>, Visitor {
    /** The visitor ID of this object. */
    private Long id;
    
    /** The hash-code of this object. */
    private transient int hash;
    
    /**
     * Creates an instance of {@code SimpleVisitor}.
     * @param id the visitor ID (cannot be {@code null})
     * @throws IllegalArgumentException if the id is {@code null}
     */
    public SimpleVisitor(Long id) {
        // The ID is never null once set, so equals and hashCode can unbox it without further
        // checks.
        if(id == null)
            throw new IllegalArgumentException("Visitor ID cannot be null");
        
        this.id = id;
        // Cached once; setId is the only other writer and recomputes it.
        this.hash = id.hashCode();
    }
    
    public final Long getId() {
        return id;
    }
    
    public final boolean equals(Object o) {
        if(o == this)
            return true;
        if(o == null)
            return false;
        
        if(o instanceof SimpleVisitor) {
            SimpleVisitor v = (SimpleVisitor) o;
            return id.longValue() == v.id.longValue();
        }

        // Any other Visitor with the same long ID is equal; its getId must not return null, or
        // unboxing throws.
        if(o instanceof Visitor) {
            Visitor i = (Visitor) o;
            return id.longValue() == i.getId().longValue();
        }
        
        return false;
    }
    
    public final int hashCode() {
        return hash;
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
    public <T extends Visitor> T asA(Class<T> t) {
        // An object already of the requested type is returned as is, with no lookup.
        if(t.isInstance(this))
            return (T) this;

        try {
            return TypeManager.findObject(Visitor.class, id, t);
        } catch(IllegalArgumentException e) {
            // A failed lookup surfaces as ClassCastException, keeping the original exception as
            // its cause.
            ClassCastException cc = new ClassCastException("Cannot convert object of type "+getClass()+" with id "+this.id+" to a "+t);
            cc.initCause(e);
            throw cc;
        }
    }

    public final Class<Visitor> getBaseType() {
        return Visitor.class;
    }


    @Override
    public String toString() {
        return TypeManager.objectToString(this);
    }

    /**
     * Leaves the ID null until setId is called; getId, equals and hashCode need it set first.
     */
    protected SimpleVisitor() { this.id = null; this.hash = 0; }
    protected void setId(Long id) {
        if(id == null)
            throw new IllegalArgumentException("Visitor ID cannot be null");
        this.id = id;
        this.hash = id.hashCode();
    }
}
