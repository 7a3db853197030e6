/*
 * Holds an ordered, immutable list of IterationItem tries. Equality and hashing use the list
 * contents, so iterations parsed from the same text are equal.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;

class Iteration implements Iterable<IterationItem> {
    private final List<IterationItem> iterations;

    Iteration(List<IterationItem> iterations) {
        this.iterations = ImmutableList.copyOf(iterations);
    }

    @Override
    public Iterator<IterationItem> iterator() {
        // Wrapped so that callers cannot remove items through the iterator.
        return Iterators.unmodifiableIterator(iterations.iterator());
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o )
        {
            return true;
        }
        if ( (o == null) || (getClass() != o.getClass()) )
        {
            return false;
        }

        Iteration that = (Iteration) o;

        if ( !iterations.equals(that.iterations) )
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return iterations.hashCode();
    }
}
