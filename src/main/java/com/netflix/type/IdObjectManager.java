package com.netflix.type;

/**
 * Supplies the objects of one base type by ID; registered with {@link TypeManager#register}.
 */
public interface IdObjectManager<ID, B extends IdObject<ID, B>> {
    Class<ID> getIdType();

    Class<B> getBaseType();

    /**
     * @param id the object ID
     * @param desiredType the type wanted (the base type or one derived from it)
     * @param createIfNeeded whether a new object may be made when none exists
     * @return the object, or {@code null} if this manager has none
     * @throws IllegalArgumentException if this manager cannot supply such an object
     */
    <T extends B> T findObject(ID id, Class<T> desiredType, boolean createIfNeeded);
}
