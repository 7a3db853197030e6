package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain VReview}.
 */
public final class SerializableVReview extends SerializableIdObject<Long, VReview> implements VReview {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -7673976929990060476L;

    /**
     * Wraps the given {@linkplain VReview} Object in the serializable {@code SerializableVReview} wrapper.
     * 
     * @param review the {@linkplain VReview} Object to wrap, may be null
     * @return the wrapped Object, or null if review is null
     */
    public static VReview wrap(VReview review) {
        // Declared to return VReview, not the wrapper type; null still gives null.
        return (review == null) ? null : new SerializableVReview(review);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param review
     */
    private SerializableVReview(VReview review) {
        super(review);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Class<VReview> getBaseType() {
        return VReview.class;
    }
}
