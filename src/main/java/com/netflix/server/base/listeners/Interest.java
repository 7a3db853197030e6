/*
 * Pairs a mutated entity with the set of mutation types that trigger notification and an optional
 * filter. equals and hashCode cover all three, so equal interests can be matched as map keys or
 * set members.
 */
package com.netflix.server.base.listeners;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

/** This class represents a interest in a particular mutated entity and an optional filter for it.*/
public final class Interest {

    private MutatedEntity mutatedEntity;

    private Set<MutationType> mutationTypes;

    private InterestFilter filter;

    /**
     *
     * @param mutatedEntity The entity in which this interest exists.
     * @param filter Optional filter, {@code null} if no filter.
     * @param mutationTypes The set of mutation types for which listeners will be notified.
     */
    public Interest(MutatedEntity mutatedEntity, InterestFilter filter, MutationType...mutationTypes) {
        this.mutatedEntity = mutatedEntity;
        // An explicit null array gives an empty set; calling with no types passes an empty array,
        // which also ends in an empty set.
        if (null == mutationTypes) {
            this.mutationTypes = Collections.emptySet();
        } else {
            // Null elements are rejected here with IllegalArgumentException before the set copy is
            // made.
            for(MutationType mutationType: mutationTypes) {
                if (null == mutationType) {
                    throw new IllegalArgumentException("One of the mutation type is null.");
                }
            }
            // Copying drops duplicates and decouples the set from the caller's array; set equality
            // ignores order, so Add, Update and Update, Add compare equal.
            this.mutationTypes = ImmutableSet.copyOf(mutationTypes);
        }
        this.filter = filter;
    }

    public MutatedEntity getMutatedEntity() {
        return mutatedEntity;
    }

    public Set<MutationType> getMutationTypes() {
        return mutationTypes;
    }

    public InterestFilter getFilter() {
        return filter;
    }

    public boolean hasFilter() {
        return null != filter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interest interest = (Interest) o;

        // A null filter equals only another null filter.
        if (filter != null ? !filter.equals(interest.filter) : interest.filter != null) return false;
        if (mutatedEntity != interest.mutatedEntity) return false;
        if (mutationTypes != null ? !mutationTypes.equals(interest.mutationTypes) : interest.mutationTypes != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mutatedEntity != null ? mutatedEntity.hashCode() : 0;
        result = 31 * result + (mutationTypes != null ? mutationTypes.hashCode() : 0);
        result = 31 * result + (filter != null ? filter.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Interest");
        sb.append("{mutatedEntity=").append(mutatedEntity);
        sb.append(", mutationTypes=").append(mutationTypes);
        sb.append(", filter=").append(filter);
        sb.append('}');
        return sb.toString();
    }
}
