package com.netflix.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

/**
 * LinkedSet implementation.
 * A Set implemented with a LinkedList for fast add() and remove() operations.
 * Moving from one element to another is done with Iterators, which can get
 * slow for large Sets.
 */

public class LinkedSet<T> extends ListSet<T> implements Serializable
{	
  private static final long serialVersionUID = 1L;
  
  public LinkedSet() {
    super(new LinkedList<T>());
  }

  public LinkedSet(int initialCapacity) {
    // initialCapacity sizes only the HashSet, because a LinkedList has no capacity.
    super(new LinkedList<T>(), initialCapacity);
  }
  
  public LinkedSet(Collection<? extends T> source) {
    // Duplicates in source are dropped, and the first occurrence keeps its position.
    super(new LinkedList<T>(), source);
  }
  
}
