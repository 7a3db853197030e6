package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain Video}. While this includes the additional methods
 * defined by {@linkplain java.io.Serializable}, the public {@code .equals()}, {@code .hashCode()}, {@code .get*()}, and
 * {@code .with*()} methods should all remain unchanged, making it behave just as a regular {@linkplain Video} does.
 * 
 */
public final class SerializableVideo extends SerializableIdObject<Integer, Video> implements Video {
    /** for {@linkplain Serializable} */
    private static final long serialVersionUID = 1036409892327890986L;

    /**
     * Wraps the given {@linkplain Video} Object in the {@linkplain java.io.Serializable} {@code SerializableVideo}
     * wrapper.
     * 
     * @param video the {@linkplain Video} Object to wrap
     * @return the given Object, now wrapped in a serializable wrapper
     */
    public static SerializableVideo wrap(Video video) {
        // Null gives null; any non-null video gets a new wrapper on each call.
        return (video == null) ? null : new SerializableVideo(video);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param video
     */
    private SerializableVideo(Video video) {
        // The constructor is private, so wrap is the only entry point.
        super(video);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<Video> getBaseType() {
        // Reports Video, not this wrapper class.
        return Video.class;
    }
}
