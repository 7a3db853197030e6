package com.netflix.apputils.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator whose subclasses say whether there is a next element ({@link #hasNext}) and fetch
 * it ({@link #getNext}). Elements cannot be removed.
 */
public abstract class AbstractIterator<T> implements Iterator<T> {

    public abstract boolean hasNext();

    /**
     * Returns the next element; called only when {@link #hasNext} is true.
     */
    protected abstract T getNext();

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return getNext();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
