package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain VOldGenre}. While this includes the
 * additional methods defined by {@linkplain java.io.Serializable}, the public {@code .equals()},
 * {@code .hashCode()}, {@code .get*()}, and {@code .with*()} methods should all remain unchanged, making it behave
 * just as a regular {@linkplain VOldGenre} does.
 * 
 */
public final class SerializableVOldGenre extends SerializableIdObject<Integer, VOldGenre> implements VOldGenre {
    /** for {@linkplain Serializable} */
    private static final long serialVersionUID = -6586024377762517312L;

    /**
     * Wraps the given {@linkplain VOldGenre} Object in the {@linkplain java.io.Serializable} {@code
     * SerializableVOldGenre} wrapper.
     * 
     * @param genre the {@linkplain VOldGenre} Object to wrap
     * @return the given Object, now wrapped in a serializable wrapper
     */
    public static SerializableVOldGenre wrap(VOldGenre genre) {
        // Null gives null rather than a wrapper; a non-null genre always gets a new wrapper.
        return (genre == null) ? null : new SerializableVOldGenre(genre);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param genre
     */
    private SerializableVOldGenre(VOldGenre genre) {
        // Private, so instances come only from wrap.
        super(genre);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<VOldGenre> getBaseType() {
        // The base type is the wrapped interface, not the wrapper class.
        return VOldGenre.class;
    }
}
