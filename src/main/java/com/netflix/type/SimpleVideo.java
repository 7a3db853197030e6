package com.netflix.type;

/**
 * A simple implementation of {@code Video} that
 * is based solely an integer ID. This class does not
 * perform any additional data checks or validation.
 */
public class SimpleVideo implements IdObject<Integer, Video>, Video {
    /** The video ID of this object. */
    private Integer id;
    
    /** The hash-code of this object. */
    private transient int hash;
    
    /**
     * Creates an instance of {@code SimpleVideo}.
     * @param id the video ID (cannot be {@code null})
     * @throws IllegalArgumentException if the id is {@code null}
     */
    public SimpleVideo(Integer id) {
        // The ID is never null once set, so equals and hashCode can unbox it without further
        // checks.
        if(id == null)
            throw new IllegalArgumentException("Video ID cannot be null");
        
        this.id = id;
        // Cached once; setId is the only other writer and recomputes it.
        this.hash = id.hashCode();
    }
    
    public final Integer getId() {
        return id;
    }
    
    public final boolean equals(Object o) {
        if(o == this)
            return true;
        if(o == null)
            return false;
        
        if(o instanceof SimpleVideo) {
            SimpleVideo v = (SimpleVideo) o;
            return id.intValue() == v.id.intValue();
        }

        // Any other Video with the same int ID is equal; its getId must not return null, or
        // unboxing throws.
        if(o instanceof Video) {
            Video i = (Video) o;
            return id.intValue() == i.getId().intValue();
        }
        
        return false;
    }
    
    public final int hashCode() {
        return hash;
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
    public <T extends Video> T asA(Class<T> t) {
        // An object already of the requested type is returned as is, with no lookup.
        if(t.isInstance(this))
            return (T) this;

        try {
            return TypeManager.findObject(Video.class, id, t);
        } catch(IllegalArgumentException e) {
            // A failed lookup surfaces as ClassCastException, keeping the original exception as
            // its cause.
            ClassCastException cc = new ClassCastException("Cannot convert object of type "+getClass()+" with id "+this.id+" to a "+t);
            cc.initCause(e);
            throw cc;
        }
    }

    public final Class<Video> getBaseType() {
        return Video.class;
    }


    @Override
    public String toString() {
        return TypeManager.objectToString(this);
    }

    /**
     * Leaves the ID null until setId is called; getId, equals and hashCode need it set first.
     */
    protected SimpleVideo() { this.id = null; this.hash = 0; }
    protected void setId(Integer id) {
        if(id == null)
            throw new IllegalArgumentException("Video ID cannot be null");
        this.id = id;
        this.hash = id.hashCode();
    }
}
