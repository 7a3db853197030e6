package com.netflix.eventbus.filter;

import com.netflix.eventbus.filter.lang.infix.InfixFilterParser;
import com.netflix.eventbus.spi.FilterLanguage;
import com.netflix.eventbus.spi.SerializableEventFilter;

/**
 * A compiled infix expression. Two filters are equal when their expressions are the same after
 * compiling, so a filter can be removed by sending its text again.
 */
public class InfixEventFilter implements SerializableEventFilter {

    private final InfixFilterParser.Node root;
    private final String serialized;

    InfixEventFilter(InfixFilterParser.Node root) {
        this.root = root;
        this.serialized = root.toString();
    }

    @Override
    public boolean apply(Object event) {
        return root.matches(event);
    }

    @Override
    public FilterLanguage getFilterLanguage() {
        return FilterLanguage.Infix;
    }

    @Override
    public String serialize() {
        return serialized;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InfixEventFilter && serialized.equals(((InfixEventFilter) o).serialized);
    }

    @Override
    public int hashCode() {
        return serialized.hashCode();
    }

    @Override
    public String toString() {
        return serialized;
    }
}
