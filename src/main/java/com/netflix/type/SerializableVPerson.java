package com.netflix.type;

/**
 * A {@linkplain java.io.Serializable} wrapper around a {@linkplain VPerson}. While this includes the
 * additional methods defined by {@linkplain java.io.Serializable}, the public {@code .equals()},
 * {@code .hashCode()}, {@code .get*()}, and {@code .with*()} methods should all remain unchanged, making it behave
 * just as a regular {@linkplain VPerson} does.
 * 
 */
public final class SerializableVPerson extends SerializableIdObject<Integer, VPerson> implements VPerson {
    /** for {@linkplain Serializable} */
    private static final long serialVersionUID = -5686068075278408693L;

    /**
     * Wraps the given {@linkplain VPerson} Object in the {@linkplain java.io.Serializable} {@code
     * SerializableVPerson} wrapper.
     * 
     * @param person the {@linkplain VPerson} Object to wrap
     * @return the given Object, now wrapped in a serializable wrapper
     */
    public static SerializableVPerson wrap(VPerson person) {
        // A null person yields null rather than a wrapper; otherwise a new wrapper is made on
        // every call.
        return (person == null) ? null : new SerializableVPerson(person);
    }
    
    /**
     * Simply calls {@linkplain SerializableIdObject#SerializableIdObject(IdObject)}
     * 
     * @param person
     */
    private SerializableVPerson(VPerson person) {
        // Private, so wrap is the only entry point.
        super(person);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<VPerson> getBaseType() {
        // Reports VPerson rather than this wrapper class.
        return VPerson.class;
    }
}
