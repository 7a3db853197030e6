package com.netflix.type;

import java.io.Serializable;

/**
 * A {@linkplain Serializable} wrapper around an {@code IdObject}. Only the ID is serialized; a
 * deserialized wrapper finds the wrapped object again through {@link TypeManager} when
 * {@link #asA} needs it.
 */
public abstract class SerializableIdObject<ID, B extends IdObject<ID, B>> implements IdObject<ID, B>, Serializable {
    private static final long serialVersionUID = 1L;

    private final ID id;
    private transient B object;

    protected SerializableIdObject(B object) {
        this.object = object;
        this.id = object.getId();
    }

    public final ID getId() {
        return id;
    }

    public <T extends B> T asA(Class<T> desiredType) {
        if(desiredType.isInstance(this))
            return desiredType.cast(this);
        if(object == null)
            object = TypeManager.findObject(getBaseType(), id);
        return object.asA(desiredType);
    }

    @Override
    public final boolean equals(Object obj) {
        return TypeManager.equalObjects(this, obj);
    }

    @Override
    public final int hashCode() {
        return TypeManager.objectHashCode(this);
    }

    @Override
    public String toString() {
        return TypeManager.objectToString(this);
    }
}
