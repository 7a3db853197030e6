/*
 * An ArrayList that also answers SortedSet calls, with every range view returning the list itself.
 */
package com.netflix.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * An empty list that is also a SortedSet, shared by {@link ArrayListUtils#emptyList()} and
 * {@link ArrayListUtils#emptySortedSet()}.
 */
@SuppressWarnings("rawtypes")
public class EmptyArrayList extends ArrayList implements SortedSet {
    private static final long serialVersionUID = 1L;

    /**
     * Starts with zero capacity.
     */
    public EmptyArrayList() {
        super(0);
    }

    /**
     * In the SortedSet contract, a null comparator means natural ordering.
     */
    public Comparator comparator() {
        return null;
    }

    public SortedSet subSet(Object fromElement, Object toElement) {
        return this;
    }

    public SortedSet headSet(Object toElement) {
        return this;
    }

    public SortedSet tailSet(Object fromElement) {
        return this;
    }

    /**
     * Throws NoSuchElementException when empty, as SortedSet requires; otherwise returns the first
     * element, and last() returns the element at size() - 1.
     */
    public Object first() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(0);
    }

    public Object last() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(size() - 1);
    }
}
