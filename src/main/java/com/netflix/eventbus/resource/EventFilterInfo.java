/*
 * JAXB-bindable description of one event filter: its DSL text, its filter language and the name of
 * its implementing class. It is built from a live EventFilter for the REST responses, or
 * unmarshalled from a payload, in which case afterUnmarshal fills absent text fields with a dash.
 * Equality and hash code cover all three fields, so sets of these compare filters by content.
 */
package com.netflix.eventbus.resource;

import com.netflix.eventbus.spi.EventFilter;
import com.netflix.eventbus.spi.FilterLanguage;
import com.netflix.eventbus.spi.SerializableEventFilter;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EventFilterInfo {

    private String dsl;
    private FilterLanguage filterLanguage;
    private String filterClass;

    public EventFilterInfo() {
    }

    /**
     * This constructor leaves filterClass null, so the instance equals a filter-built one only
     * once filterClass is set.
     */
    public EventFilterInfo(String dsl, FilterLanguage filterLanguage) {
        this.dsl = dsl;
        this.filterLanguage = filterLanguage;
    }

    public EventFilterInfo(EventFilter filter) {

        // For a non-null filter this test matches instanceof; serializable filters report their
        // own language and serialized DSL, while any other filter is shown as UserDefined with "-"
        // as its DSL.
        if (SerializableEventFilter.class.isAssignableFrom(filter.getClass())) {
            SerializableEventFilter serializableFilter = (SerializableEventFilter) filter;
            this.filterLanguage = serializableFilter.getFilterLanguage();
            this.dsl = serializableFilter.serialize();
        } else {
            this.filterLanguage = FilterLanguage.UserDefined;
            this.dsl = "-";
        }

        this.filterClass = filter.getClass().getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventFilterInfo that = (EventFilterInfo) o;

        if (dsl != null ? !dsl.equals(that.dsl) : that.dsl != null) {
            return false;
        }
        if (filterClass != null ? !filterClass.equals(that.filterClass) : that.filterClass != null) {
            return false;
        }
        if (filterLanguage != that.filterLanguage) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = dsl != null ? dsl.hashCode() : 0;
        result = 31 * result + (filterLanguage != null ? filterLanguage.hashCode() : 0);
        result = 31 * result + (filterClass != null ? filterClass.hashCode() : 0);
        return result;
    }

    public String getDsl() {
        return dsl;
    }

    public void setDsl(String dsl) {
        this.dsl = dsl;
    }

    public FilterLanguage getFilterLanguage() {
        return filterLanguage;
    }

    public void setFilterLanguage(FilterLanguage filterLanguage) {
        this.filterLanguage = filterLanguage;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }

    /**
     * JAXB calls a method with this signature after unmarshalling; afterwards dsl and filterClass
     * are never null.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (null == filterClass) {
            filterClass = "-"; /* Placeholder dash for a missing value. */
        }
        if (null == dsl) {
            dsl = "-";
        }
    }
}
