package com.netflix.type;

/**
 * An object identified by a unique ID of type {@code ID} within its base type {@code B}.
 * Objects with the same base type and equal IDs stand for the same entity.
 *
 * @param <ID> the type of the object ID
 * @param <B> the base object type
 */
public interface IdObject<ID, B extends IdObject<ID, B>> {
    /**
     * @return the ID of this object (never {@code null})
     */
    ID getId();

    /**
     * @return the base type of this object
     */
    Class<B> getBaseType();

    /**
     * Returns this entity as an object of a type derived from the base type, found through
     * {@link TypeManager} when this object is not already one.
     * @throws ClassCastException if no such object can be found
     */
    <T extends B> T asA(Class<T> desiredType);
}
