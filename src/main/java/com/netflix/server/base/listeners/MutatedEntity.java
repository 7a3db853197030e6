package com.netflix.server.base.listeners;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the entities which can be mutated.
 */
public enum MutatedEntity {

    /************************************************************************************************
     * Standard entities, since now this is an enum, adding new ones to extend the scope of response*
     * change listener mechanism to non-standard entities needs changes to this enum.                *
     ************************************************************************************************
     */
    Header(new String[]{"name"}, MutationType.Add, MutationType.Update, MutationType.Overwrite),
    /**
     * Without an explicit name the external name is the lowercased constant name: "header",
     * "cookie".
     */
    Cookie(new String[]{"name"}, MutationType.Add, MutationType.Overwrite),
    /**
     * Given explicitly, since lowercasing would yield "responsecode".
     */
    ResponseCode("response_code", new String[]{"value"}, MutationType.Update);

    private Set<MutationType> supportedMutations;
    private Set<String> supportedProperties;
    private String externalName;
    private static final Map<String, MutatedEntity> externalNameVsEntity = new HashMap<String, MutatedEntity>();

    static {
        for (MutatedEntity mutatedEntity : MutatedEntity.values()) {
            externalNameVsEntity.put(mutatedEntity.externalName, mutatedEntity);
        }
    }

    MutatedEntity(String externalName, String[] supportedProperties, MutationType... supportedMutations) {
        this.supportedProperties = ImmutableSet.copyOf(supportedProperties);
        this.externalName = externalName;
        this.supportedMutations = ImmutableSet.<MutationType>copyOf(supportedMutations);
    }

    MutatedEntity(String[] supportedProperties, MutationType... supportedMutations) {
        this.supportedProperties = ImmutableSet.copyOf(supportedProperties);
        this.supportedMutations = ImmutableSet.<MutationType>copyOf(supportedMutations);
        externalName = name().toLowerCase();
    }

    /**
     * Gets an immutable set of supported mutation types for this entity.
     *
     * @return Immutable set of supported mutation types for this entity.
     */
    public Set<MutationType> getSupportedMutations() {
        return supportedMutations;
    }

    /**
     * Gets an immutable set of names of supported properties for this entity.
     *
     * @return Immutable set of names of supported properties for this entity.
     */
    public Set<String> getSupportedProperties() {
        return supportedProperties;
    }

    String externalName() {
        return externalName;
    }

    boolean isASupportedProperty(String property) {
        // Input is lowercased; stored property names are already lowercase.
        return null != property && supportedProperties.contains(property.toLowerCase());
    }

    String normalizePropertyName(String property) {
        return null == property ? null : property.toLowerCase();
    }

    boolean isSupportedMutations(Set<MutationType> types) {
        // An empty set is always supported; null never is.
        return null != types && supportedMutations.containsAll(types);
    }

    /**
     * Lookup is case-insensitive; null gives null, an unknown name throws.
     */
    static MutatedEntity forExternalName(String name) throws IllegalArgumentException {
        if (null == name) {
            return null;
        }

        MutatedEntity mutatedEntity = externalNameVsEntity.get(name.toLowerCase());

        if (null == mutatedEntity) {
            throw new IllegalArgumentException("Illegal mutated entity name: " + name);
        }

        return mutatedEntity;
    }
}
