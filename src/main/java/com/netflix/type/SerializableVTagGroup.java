package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain VTagGroup}. While this includes the additional
 * methods defined by {@linkplain java.io.Serializable}, the public {@code .equals()}, {@code .hashCode()}, {@code
 * .get*()}, and {@code .with*()} methods should all remain unchanged, making it behave just as a regular {@linkplain
 * VTagGroup} does.
 * 
 */
public final class SerializableVTagGroup extends SerializableIdObject<Integer, VTagGroup> implements VTagGroup {
    /** for {@linkplain Serializable} */
    private static final long serialVersionUID = -3062087284797216183L;

    /**
     * Wraps the given {@linkplain VTagGroup} Object in the {@linkplain java.io.Serializable} {@code
     * SerializableVTagGroup} wrapper.
     * 
     * @param group the {@linkplain VTagGroup} Object to wrap
     * @return the given Object, now wrapped in a serializable wrapper
     */
    public static SerializableVTagGroup wrap(VTagGroup group) {
        // A null group gives null instead of a wrapper; any other group gets a new wrapper.
        return (group == null) ? null : new SerializableVTagGroup(group);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param group
     */
    private SerializableVTagGroup(VTagGroup group) {
        // Private, so instances come only from wrap.
        super(group);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Class<VTagGroup> getBaseType() {
        // Reports the wrapped interface rather than the wrapper class.
        return VTagGroup.class;
    }
}
