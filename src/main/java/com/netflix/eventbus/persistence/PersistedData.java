/*
 * Holds the value persisted under a Key: a type tag plus the set of filter expression strings. A
 * null filter set is replaced by an empty one, so getFilters, equals and hashCode never meet null
 * filters.
 */
package com.netflix.eventbus.persistence;

import java.util.Collections;
import java.util.Set;

/**
 * The value stored under a {@link Key}: the filter expressions attached there.
 */
public class PersistedData {

    public enum Type {
        EventFilter
    }

    private final Type type;
    private final Set<String> filters;

    public PersistedData(Type type, Set<String> filters) {
        this.type = type;
        // Because of this substitution, null and an empty set give equal objects.
        this.filters = null == filters ? Collections.<String>emptySet() : filters;
    }

    public Type getType() {
        return type;
    }

    public Set<String> getFilters() {
        return filters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PersistedData)) {
            return false;
        }
        PersistedData that = (PersistedData) o;
        return type == that.type && filters.equals(that.filters);
    }

    @Override
    public int hashCode() {
        // A null type counts as 0 here; equals compares type by identity.
        return 31 * (type != null ? type.hashCode() : 0) + filters.hashCode();
    }

    @Override
    public String toString() {
        return "PersistedData{type=" + type + ", filters=" + filters + '}';
    }
}
