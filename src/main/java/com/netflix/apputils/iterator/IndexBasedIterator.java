package com.netflix.apputils.iterator;

/**
 * Base class defining default implementation of Iterator default/required methods based on an index 
 * starting from zero.
 */
public abstract class IndexBasedIterator<DATA_OBJ, T> extends AbstractIterator<T> {
    
    /**
     * Captured once at construction; later size changes of the data object are not seen.
     */
    protected final int dataSize;
    
    protected final DATA_OBJ dataObj;
    
    private int currentIndex = 0;

    public IndexBasedIterator(DATA_OBJ dataObj) {
        this.dataObj = dataObj;
        // A null data object gives size 0, so size is never called with null and iteration is
        // empty.
        this.dataSize = this.dataObj == null ? 0 : size(this.dataObj);
    }
    
    /**
     * Derived classes should call whatever is the appropriate method for determining the size of a
     * certain DATA_OBJ, e.g. {@link org.w3c.dom.NodeList#getLength()}.
     */
    protected abstract int size(DATA_OBJ dataObj);

    /**
     * Derived classes will have an index based array.  See {@link NamedNodeMapIterator} for an example.
     */
    protected abstract T get(DATA_OBJ dataObj, int elementAtIndex);
    
    /**
     * O(1) behavior.
     */
    @Override
    public boolean hasNext() {
        return currentIndex < dataSize;
    }
    
    /**
     * O(1) behavior.
     */
    @Override
    protected T getNext() {
        assert dataObj != null : "This method shouldn't be invoked if dataObj == null b/c hasNext would return false";
        // Returns the element at the current index, then advances; indexes run from 0 to dataSize
        // - 1.
        return get(dataObj, currentIndex++);
    }
}
