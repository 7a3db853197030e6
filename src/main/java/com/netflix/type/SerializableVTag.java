package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain VTag}. While this includes the additional methods
 * defined by {@linkplain java.io.Serializable}, the public {@code .equals()}, {@code .hashCode()}, {@code .get*()}, and
 * {@code .with*()} methods should all remain unchanged, making it behave just as a regular {@linkplain VTag} does.
 * 
 */
public final class SerializableVTag extends SerializableIdObject<Integer, VTag> implements VTag {
    /** for {@linkplain Serializable} */
    private static final long serialVersionUID = -4443624751738215150L;

    /**
     * Wraps the given {@linkplain VTag} Object in the {@linkplain java.io.Serializable} {@code SerializableVTag}
     * wrapper.
     * 
     * @param tag the {@linkplain VTag} Object to wrap
     * @return the given Object, now wrapped in a serializable wrapper
     */
    public static SerializableVTag wrap(VTag tag) {
        // Null gives null; each non-null tag gets its own new wrapper, even if already wrapped.
        return (tag == null) ? null : new SerializableVTag(tag);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param tag
     */
    private SerializableVTag(VTag tag) {
        // Private, so wrap is the only way in.
        super(tag);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<VTag> getBaseType() {
        // The base type is VTag, not this wrapper.
        return VTag.class;
    }
}
