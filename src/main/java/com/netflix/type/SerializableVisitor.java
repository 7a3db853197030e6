package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain Visitor}. While this includes the additional methods
 * defined by {@linkplain java.io.Serializable}, the public {@code .equals()}, {@code .hashCode()}, {@code .get*()}, and
 * {@code .with*()} methods should all remain unchanged, making it behave just as a regular {@linkplain Visitor} does.
 * 
 */
public final class SerializableVisitor extends SerializableIdObject<Long, Visitor> implements Visitor {
    /** for {@linkplain Serializable} */
    private static final long serialVersionUID = -8165616789916273765L;

    /**
     * Wraps the given {@linkplain Visitor} Object in the {@linkplain java.io.Serializable} {@code SerializableVisitor}
     * wrapper.
     * 
     * @param visitor the {@linkplain Visitor} Object to wrap
     * @return the given Object, now wrapped in a serializable wrapper
     */
    public static SerializableVisitor wrap(Visitor visitor) {
        // A null visitor yields null rather than a wrapper; otherwise a new wrapper is made each
        // call.
        return (visitor == null) ? null : new SerializableVisitor(visitor);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param visitor
     */
    private SerializableVisitor(Visitor visitor) {
        // Private, so instances come only from wrap.
        super(visitor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<Visitor> getBaseType() {
        // The base type is Visitor, not this wrapper.
        return Visitor.class;
    }
}
