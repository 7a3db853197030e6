package com.netflix.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * Implements a queue backed by a circular (ring) buffer of fixed capacity.
 * offer adds an element, overwriting the oldest one when the buffer is full;
 * poll and peek work on the most recently added element, and peekTail
 * returns the oldest one. The backing array can only contain non-null values;
 * attempts to add null values return false.
 */

public class CircularQueue<E> extends AbstractQueue<E> implements Serializable
{	
  private static final long serialVersionUID = 2L;

  /**
   * Array to hold the elements of this queue.
   */
  private transient E[] _elements;
  
  /** Pointer to the index (for offer calls) */
  private int _insertIdx = 0;
  
  /** The number of items in the queue */
  private int _itemCount = 0;

  /** Modification counter used by iterators to detect concurrent changes */
  private int _modCount = 0;


  // BEGIN CONSTRUCTORS
  
  
  /**
   * Constructs an empty CircularQueue with a capacity of
   * <code>capacity</code>.
   */
	@SuppressWarnings("unchecked")
  public CircularQueue(int capacity)
  {
		// Capacity must be positive. With a zero-length array every offer fails with
		// ArrayIndexOutOfBoundsException, and a negative capacity throws
		// NegativeArraySizeException.
		_elements = (E[])new Object[capacity];
  }
  
  @Override
  public Iterator<E> iterator() {
    return new CQIter<E>(this);
  }
  
  @Override
  public int size()
  {
    return _itemCount;
  }
   
  
  @Override
  public boolean offer(E o)
  {
    // Invariant: _insertIdx is the slot for the next offer, and the _itemCount live elements end
    // just before it, wrapping around the array. Example: capacity 3, offering a,b,c,d leaves
    // [d,b,c] with _insertIdx 1 and count 3. The oldest element is b.
    if (o != null)
    {
      // Bumping the counter makes any open iterator throw on its next use.
      _modCount++;
      
      // Add the object to the next point in the array
      _elements[_insertIdx++] = o;

      // Increase the count, capped at the capacity of the array
      _itemCount = Math.min(++_itemCount, _elements.length);
      
      // Increase the index by one (so next time we insert into the next spot)
      // Loop it so we start at 0 if we go over the length of the array
      _insertIdx %= _elements.length;
   
      return true;
    }
    else
    {
      return false;
    }  
  }
  
  @Override
  public E poll()
  {
    // No elements in the circular queue return null
    if (_itemCount > 0)
    {
      // poll removes the newest element, not the oldest, so removal is last-in-first-out.
      _modCount++;
      // get the last inserted element (1 index less than _insertIdx)
      // remove last element (aka the element at _insertIdx-1)
      int ix = _insertIdx - 1;
      if (ix < 0)
      {
        ix = _elements.length-1;
      }
      
      E val = _elements[ix];
      // Stepping _insertIdx back means the next offer reuses the slot just polled.
      _insertIdx = ix;
      _itemCount--;
      
      return val;
    }
    else
    {
      return null;
    }
  }
  
  @Override
  public E peek()
  {
    if (_itemCount > 0)
    {
      // Always go back by one (no matter what) ...
      int ix = _insertIdx - 1;
      
      if (ix < 0)
      {
        // If we went back too far then we get the last element in the array
         return _elements[_elements.length-1];
      }
      else
      {
        return _elements[ix];
      }
    }
    else
    {
      return null;
    }
  }
  
  
  /**
   * Returns, without removing, the last element of the queue.
   * @return the last element of the queue, 
   *         or null if <code>size() == 0</code>
   */
  public E peekTail() {
    if (_itemCount > 0) {
      int ix = _insertIdx - 1;
      
      if (ix < 0)
      {
        ix = _elements.length-1;
      }
      
      // Steps back count-1 from the newest element. In the example above: 0 - 2 = -2, plus 3 gives
      // slot 1, which is b.
      ix -= (_itemCount - 1);
      
      if (ix < 0) {
        ix += _elements.length;
      }
      
      return _elements[ix];
    } else {
      return null;
    }
  }
  
  
  /**
	 * @return a textual representation of this collection.
	 */
	@Override
	public String toString()
	{
    StringBuilder sb = new StringBuilder("[");
    
    Iterator<E> iter = iterator();
    
    while (iter.hasNext())
    {
      sb.append(iter.next());
      if (iter.hasNext())
      {
        sb.append(", ");
      }
    }
    
    sb.append("]");
	  return sb.toString();
	}

/**
 * Iterator for objects in the CircularQueue, from the oldest to the newest.
 */
private class CQIter<T> implements Iterator<T> 
{
  /** The CircularQueue object */
  private final CircularQueue<T> _q;
  
  /** The current index we are using */
  private int _currentIndex;
  
  /** The last index we are using */
  private int _lastIndex = -1;
  
  /** The number of elements left */
  private int _numLeft;
  
  
  /**
   * Snapshot of _modCount. Any change to the queue made other than through this iterator's remove
   * makes next and remove throw ConcurrentModificationException.
   */
  private int _myModCount;
  
  CQIter(CircularQueue<T> q) {
    _q = q;  
    _myModCount = _q._modCount;
    _numLeft = _q._itemCount;

    // Starts at the oldest element, wrapped into range. Example: _insertIdx 1 with 3 items gives
    // -2, which becomes slot 1.
    _currentIndex = _q._insertIdx - _numLeft;

    if (_currentIndex < 0) {
      _currentIndex = _q._elements.length + _currentIndex;
    }
  }
  
  public boolean hasNext() {
    return _numLeft > 0;
  }
  
  
  private void checkCoModification() {
    if (_myModCount != _q._modCount) {
      throw new ConcurrentModificationException();
    }
  }
  
  public T next(){
    checkCoModification();
    
    _lastIndex = _currentIndex;
    
    final T v = _q._elements[_currentIndex++];
    
    _numLeft--;
    
    
    // Wraps only while elements remain, so after the last one _currentIndex may equal the array
    // length.
    if ((_numLeft > 0) && 
        (_currentIndex >= _q._elements.length)) {
      _currentIndex = 0;
    }
    
    return v;
  }
  
 
  public void remove(){
    checkCoModification();
    
    // _lastIndex is -1 before the first next and -2 right after a remove. The switch picks the
    // message from that.
    if ((_q._itemCount < 1) || (_lastIndex < 0)) {
      switch (_lastIndex) {
        case -2:
          throw new IllegalStateException(
            "Cannot call remove() right after calling remove()!");
        case -1:
          throw new IllegalStateException(
            "Cannot call remove() before calling next()!");
        default:
          throw new IllegalStateException("No last element to remove!");
             
      }
    }
    
    // numMoved counts shifted slots. It is compared with _numLeft to decide whether the shift must
    // continue past the end of the array into slot 0.
    int numMoved = 0;
    // copy all of the elements after _lastIndex over one "slot" - this 
    // will overwrite the removed element
    for (int i = _lastIndex; 
         (i < _q._elements.length-1) &&       // dont move the last slot
          (i < _currentIndex + _numLeft);     // dont move empty slots
         i++) {
      _q._elements[i] = _q._elements[i+1];
      numMoved++;
    }
    
    /*
     * there are two cases here: either we have just moved the last element
     * in the _elements array which is okay since there is not a datagap
     * or we have NOT moved the last element and there is an empty hole at the
     * end of the _elements structure
     */
    if (numMoved < _numLeft) {
      // move the 0 slot to the last element and so fill the "hole" at
      // the end of the elements array
      _q._elements[CircularQueue.this._elements.length-1] = _q._elements[0];
      numMoved++;
      
      /*
       * since this is a circular structure, shift the remaining elements
       * at the start of the array down by one slot
       */
      for (int i=1; (numMoved < _numLeft) && (i < _q._elements.length); i++, numMoved++) {
        _q._elements[i-1] = _q._elements[i];
      }
    }
    
    
    // set _currentIndex to current - 1 to offset the call to next() 
    // then skip over the removed element to the following element
    _currentIndex = (_currentIndex > 0) ? _currentIndex - 1 : _q._elements.length - 1;
    
    _q._itemCount--;
    
    // move to the _lastIndex slot so any future insert will get the
    // first insert in this call
    _q._insertIdx = (_q._insertIdx > 0) ? _q._insertIdx - 1 : _q._elements.length - 1;
    
    // reset _lastIndex so calling remove twice in a row throws an exception
    _lastIndex = -2;
    
    // Both counters are bumped so this iterator stays valid while every other open iterator fails.
    _q._modCount++;
    _myModCount++;
  }
}
  
  /**
   * _elements is transient, so it is written by hand: the full array including empty slots. With
   * the indices from defaultWriteObject, this restores the exact ring layout.
   */
  private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException{
    s.defaultWriteObject();

    // Write out array length
    s.writeInt(_elements.length);

    // Write out all elements in the proper order.
    for (int i=0; i<_elements.length; i++){
      s.writeObject(_elements[i]);
    }
  }

/**
 * Deserialize this object
 * @throws ClassNotFoundException
 */
  @SuppressWarnings("unchecked")
  private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException{
    // This restores _insertIdx, _itemCount and _modCount before the array is rebuilt at its
    // written length.
    s.defaultReadObject();
    // Read in array length
    int arrayLength = s.readInt();
    
    // Read in all elements in the proper order.
    final Object[] array = _elements = (E[])new Object[arrayLength];
    for (int i=0; i<_elements.length; i++){
      array[i] = s.readObject();
    }
  }
    
}
