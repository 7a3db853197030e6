/*
 * Keeps the most recently added elements, up to a size read from a dynamic property (default 5),
 * and returns them oldest first. One ReentrantLock guards both add and elements, so concurrent
 * writers and readers see a consistent list.
 */
package com.netflix.server.base;

import com.netflix.config.FastProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A trivial ring buffer implementation of a configurable size which holds N most recently added elements.
 */
public class RingBuffer<E> {

    private static final int DEFAULT_SIZE = 5;
    private ReentrantLock lock = new ReentrantLock();
    private ArrayList<E> buffer;
    private int nextPos = 0;
    private static final String SIZE_PROP_NAME = "netflix.server.base.diagnostic_data.count";
    private static final FastProperty.IntProperty sizeProp = new FastProperty.IntProperty(SIZE_PROP_NAME, DEFAULT_SIZE);

    RingBuffer() {
        // Sets the initial capacity only; the size property is read again on each add.
        buffer = new ArrayList<E>(sizeProp.get());
    }

    public void add(E element) {
        lock.lock();
        try {
            // Until the list is full, elements are appended and nextPos stays 0; once full,
            // nextPos marks the oldest slot, which is overwritten before the index advances,
            // wrapping to 0.
            if (buffer.size() < sizeProp.get()) {
                buffer.add(element);
            } else {
                if (nextPos >= sizeProp.get()) {
                    nextPos = 0;
                }
                buffer.set(nextPos++,  element);
            }
        } finally {
            lock.unlock();
        }

    }

    public Collection<E> elements() {
        // The copy is built under the lock so callers can iterate it without holding the lock.
        List<E> result = new ArrayList<E>();
        lock.lock();
        try {
            // Reads from nextPos to the end, then from 0, which gives oldest to newest. With size
            // 3, adding a, b, c, d leaves [d, b, c] with nextPos 1, so the result is [b, c, d].
            for (int i = nextPos; i < buffer.size(); i++) {
                result.add(buffer.get(i));
            }
            for (int i = 0; i < nextPos; i++) {
                result.add(buffer.get(i));
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    @Override
    public String toString() {
        return elements().toString();
    }
}
