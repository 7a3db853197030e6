/*
 * Keeps the ID and base classes given at construction for getIdType and getBaseType; subclasses
 * supply findObject, as NFCountry's manager does.
 */
package com.netflix.type;

/**
 * An {@code IdObjectManager} that holds its ID and base types.
 */
public abstract class AbstractIdObjectManager<ID, B extends IdObject<ID, B>> implements IdObjectManager<ID, B> {
    private final Class<ID> idType;
    private final Class<B> baseType;

    protected AbstractIdObjectManager(Class<ID> idType, Class<B> baseType) {
        this.idType = idType;
        this.baseType = baseType;
    }

    public Class<ID> getIdType() {
        return idType;
    }

    public Class<B> getBaseType() {
        return baseType;
    }
}
