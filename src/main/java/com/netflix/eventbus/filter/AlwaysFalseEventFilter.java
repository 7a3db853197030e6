package com.netflix.eventbus.filter;

import com.netflix.eventbus.spi.FilterLanguage;
import com.netflix.eventbus.spi.SerializableEventFilter;

/**
 * Passes no event: a subscriber registered with it receives events only once other filters are
 * added to it, or its filters are cleared.
 */
public final class AlwaysFalseEventFilter implements SerializableEventFilter {

    public static final AlwaysFalseEventFilter INSTANCE = new AlwaysFalseEventFilter();

    private AlwaysFalseEventFilter() {
    }

    @Override
    public boolean apply(Object event) {
        return false;
    }

    @Override
    public FilterLanguage getFilterLanguage() {
        return FilterLanguage.Infix;
    }

    @Override
    public String serialize() {
        return "false";
    }

    @Override
    public String toString() {
        return serialize();
    }
}
