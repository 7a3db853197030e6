package com.netflix.server.base.listeners;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * An implementation of {@link ChangeInfo} for all entities except cookies.
 */
class PrimitiveChangeInfo extends AbstractChangeInfo {


    /**
     * Constructs an instance of this class with the passed parameters.
     *
     * @param entity        Entity that was changed.
     * @param mutationType  Type of mutation for the entity.
     * @param proposedValue New value of the entity.
     * @param oldValue      Old values of the entity.
     * @throws IllegalArgumentException If the entity is a cookie.
     */
    public PrimitiveChangeInfo(MutatedEntity entity, MutationType mutationType,
                               Object proposedValue, List<String> oldValue) {
        // Entity name is left null.
        this(entity, mutationType, null, proposedValue, oldValue);
    }

    /**
     * Constructs an instance of this class with the passed parameters.
     * Use this constructor only if the entity name is known, in all other cases the other constructor should
     * be used.
     *
     * @param entity        Entity that was changed.
     * @param mutationType  Type of mutation for the entity.
     * @param entityName    Name of the changed entity, e.g. a header name.
     * @param proposedValue New value of the entity.
     * @param oldValue      Old values of the entity.
     * @throws IllegalArgumentException If the entity is a cookie.
     */
    public PrimitiveChangeInfo(MutatedEntity entity, MutationType mutationType,
                               String entityName, Object proposedValue,
                               List oldValue) throws IllegalArgumentException {
        // The superclass constructor runs before these checks, so it already sees a null entity or
        // type before they are rejected.
        super(entity, mutationType, entityName, proposedValue, oldValue);

        // Guava's checkNotNull throws NullPointerException, not the declared
        // IllegalArgumentException; only the cookie check throws that.
        Preconditions.checkNotNull(entity, "Entity can not be null");
        Preconditions.checkNotNull(mutationType, "Mutation type can not be null");
        Preconditions.checkArgument(MutatedEntity.Cookie != entity, "Cookie entity is not supported by this change info instance.");
    }
}
