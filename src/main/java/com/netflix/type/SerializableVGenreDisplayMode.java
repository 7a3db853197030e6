package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain VGenreDisplayMode}. While this includes the
 * additional methods defined by {@linkplain java.io.Serializable}, the public {@code .equals()},
 * {@code .hashCode()}, {@code .get*()}, and {@code .with*()} methods should all remain unchanged, making it behave
 * just as a regular {@linkplain VGenreDisplayMode} does.
 * 
 */
public final class SerializableVGenreDisplayMode extends SerializableIdObject<Integer, VGenreDisplayMode> implements
        VGenreDisplayMode {
    /** for {@linkplain Serializable} */
    private static final long serialVersionUID = -3411888880381939781L;

    /**
     * Wraps the given {@linkplain VGenreDisplayMode} Object in the {@linkplain java.io.Serializable} {@code
     * SerializableVGenreDisplayMode} wrapper.
     * 
     * @param genreDisplayMode the {@linkplain VGenreDisplayMode} Object to wrap
     * @return the given Object, now wrapped in a serializable wrapper
     */
    public static SerializableVGenreDisplayMode wrap(VGenreDisplayMode genreDisplayMode) {
        // Null in gives null out, so an optional value can be passed straight through; any
        // non-null argument gets a new wrapper.
        return (genreDisplayMode == null) ? null : new SerializableVGenreDisplayMode(genreDisplayMode);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param genreDisplay
     */
    private SerializableVGenreDisplayMode(VGenreDisplayMode genreDisplay) {
        // The constructor is private, so wrap is the only way to build one.
        super(genreDisplay);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<VGenreDisplayMode> getBaseType() {
        // Reports the wrapped interface, not this wrapper class.
        return VGenreDisplayMode.class;
    }
}
