/*
 * JAXB-bindable set of EventFilterInfo returned by the filter endpoints, with a configHash that
 * stays at CONFIG_HASH_NO_HASH unless a caller sets it. Equality and hash code use only the filter
 * set, so two results with different configHash values compare equal.
 */
package com.netflix.eventbus.resource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EventFilters {

    public static final long CONFIG_HASH_NO_HASH = Long.MIN_VALUE;

    private Set<EventFilterInfo> filters;
    private long configHash = CONFIG_HASH_NO_HASH;

    public EventFilters() {
    }

    public EventFilters(Set<EventFilterInfo> filters) {
        this.filters = filters;
    }

    /**
     * Copies the varargs into a HashSet, so duplicate infos collapse; the Set constructor instead
     * keeps the caller's set.
     */
    public EventFilters(EventFilterInfo... filters) {
        this.filters = new HashSet<EventFilterInfo>(Arrays.asList(filters));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventFilters that = (EventFilters) o;

        if (filters != null ? !filters.equals(that.filters) : that.filters != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null and empty sets both hash to 0 but are not equal.
        return filters != null ? filters.hashCode() : 0;
    }

    public Set<EventFilterInfo> getFilters() {
        return filters;
    }

    public void setFilters(Set<EventFilterInfo> filters) {
        this.filters = filters;
    }

    public long getConfigHash() {
        return configHash;
    }

    public void setConfigHash(long configHash) {
        this.configHash = configHash;
    }

    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (null == filters) {
            // Collections.emptySet is immutable, so adding to the set returned by getFilters after
            // this throws UnsupportedOperationException.
            filters = Collections.emptySet();
        }
    }
}
