/*
 * Walks an array in index order; a null array yields nothing, because the base class then takes
 * its size as zero.
 */
package com.netflix.apputils.iterator;

public class ArrayIterator<T> extends IndexBasedIterator<T[], T> {

    public ArrayIterator(T[] array) {
        super(array);
    }

    @Override
    protected int size(T[] dataObj) {
        return dataObj.length;
    }

    @Override
    protected T get(T[] dataObj, int elementAtIndex) {
        return dataObj[elementAtIndex];
    }
}
