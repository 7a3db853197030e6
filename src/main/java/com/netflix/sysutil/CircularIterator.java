package com.netflix.sysutil;

/**
 * Iterator interface for CircularList 
 */

public interface CircularIterator {
  /** returns true if next() returns an element rather than throwing an exception */
  boolean hasNext();

  /** returns true if previous() returns an element rather than throwing an exception */
  boolean hasPrevious();

  /** Returns the next element in the linked list */
  Object next();

  /** Returns the previous element in the linked list */
  Object previous();


}
