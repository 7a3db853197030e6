package com.netflix.module;

import java.util.ArrayList;

/**
 * A list that holds each element once. Adding an element already held does nothing, except that
 * inserting it at an index before its current place moves it there.
 */
public class SmartList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(E e) {
        if (contains(e)) {
            return false;
        }
        return super.add(e);
    }

    @Override
    public void add(int index, E element) {
        int current = indexOf(element);
        if (current >= 0) {
            if (current <= index) {
                return;
            }
            remove(current);
        }
        super.add(index, element);
    }
}
