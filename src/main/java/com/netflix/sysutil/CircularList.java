/*
 * Keeps objects in a doubly linked ring of ListItem nodes and hands out Itr cursors that walk it
 * forward or backward without end. insert splices each new node in after the current one and makes
 * it current. An iterator starts at the newest node, so with 0 to 19 inserted, next() yields 19,
 * 0, 1, … 18, 19, 0.
 */
package com.netflix.sysutil;

import java.io.Serializable;
import java.util.NoSuchElementException;

/** 
 * A CircularList is a doubly linked list, that, once you get to the end of the list, can wrap around to the
 * beginning. 
 */

public class CircularList implements Serializable {

  private static final long serialVersionUID = 1L;
  private ListItem _currentPtr;
  private ListItem _lastPtr;
  private int _size = 0;
  private int _modCount = 0;

  /**
   * Null objects are refused with false. Otherwise the node goes between the old current node and
   * its successor, so items keep insertion order around the ring.
   */
  public boolean insert(Object object) {
    if (object == null)
      return false;

    ListItem next = new ListItem(object);

    if (_currentPtr != null) {
      _lastPtr = _currentPtr;
      _currentPtr = next;
    } else {
      _currentPtr = next;
      _lastPtr = next;
    }

    _currentPtr._prev = _lastPtr;
    // This must read _lastPtr._next before the last link step overwrites it. Reordering would make
    // the new node point at itself and drop the rest of the ring.
    _currentPtr._next = _lastPtr._next;
    _currentPtr._next._prev = _currentPtr;
    _lastPtr._next = _currentPtr;
    _size++;
    _modCount++;

    return true;
  }

  public int size() {
    return _size;
  }

  public void clear() {
    _currentPtr = null;
    _size = 0;
    _modCount = 0;
  }

  public boolean isEmpty() {
    if (_size == 0)
      return true;
  
    return false;
  }

  public CircularIterator iterator() {
    return new Itr();
  }

      

  class Itr implements CircularIterator { 

    ListItem _next;
    ListItem _prev;

    Itr() {
      if (_size != 0) {
        _next = _currentPtr;
        _prev = _currentPtr._prev;
      } 
    }

    public boolean hasNext() {
      if ( _size != 0)
        return true;
 
      return false;
    }

    public boolean hasPrevious() {
      if (_size != 0)
        return true;
    
      return false;
    }

    public Object next() {
      if (CircularList.this._size == 0) {
        throw new NoSuchElementException();
      } 

      _prev = _next;
      _next = _next._next;
      return _prev._data;
    }

    public Object previous() {
      if (CircularList.this._size == 0) {
        throw new NoSuchElementException();
      } 
    
      _next = _prev;
      _prev = _prev._prev;
      return _next._data;
    }
  }
 
  class ListItem implements Serializable {

   ListItem _next ;
   ListItem _prev ;
   Object _data;

   private ListItem() {};

   /**
    * Self-links make a lone node a one-item ring, which the first insert relies on when it follows
    * _next.
    */
   public ListItem(Object data) {
     _next = this;
     _prev = this;
     _data = data;
   }
  }
  
  public static void main(String[] args) {
    CircularList l = new CircularList();
    int count;
    
    CircularIterator i = l.iterator();
    if (i.hasNext()) {
      System.out.println ("Failure: iterator.hasNext() returned true on an empty list");
    } 
 
    for (int j = 0; j < 20; j++) {
      l.insert(new Integer(j));
    }

    if (l.size() != 20) 
      System.out.println("Failure: size should be 20, since 20 elements were just added");

    i = l.iterator();

    count = 0;
    // hasNext stays true on any non-empty list, so the count cap is what ends this loop.
    for (;i.hasNext() && count < 45; count++) {
      System.out.println ("" + count + ": " + ((Integer)i.next()).intValue());
    }


  }
}
