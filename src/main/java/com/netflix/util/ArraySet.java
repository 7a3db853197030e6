package com.netflix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * ArraySet implementation.
 * A Set implemented with an ArrayList for fast get() operations.
 * Should be used for small Sets only, since remove() is an
 * O[n] operation.
 */

public class ArraySet<T> extends ListSet<T> implements Serializable, RandomAccess
{	
  private static final long serialVersionUID = 2L;
  
  public ArraySet() {
    super(new ArrayList<T>());
  }

  public ArraySet(int initialCapacity) {
    // The same capacity sizes both the backing ArrayList and the HashSet.
    super(new ArrayList<T>(initialCapacity), initialCapacity);
  }
  
  public ArraySet(Collection<? extends T> source) {
    // The backing list is presized to the source. The ListSet constructor then adds the elements,
    // dropping duplicates.
    super(new ArrayList<T>(source.size()), source);
  }
  
}
