package com.netflix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

import netflix.util.performance.LogManager;
import netflix.util.performance.Tracer;

/**
 * Static helpers for lists and int arrays. The constructor is protected, so the class can be
 * subclassed but not created directly.
 */
public class ArrayListUtils {

  /** 
   * Does nothing
   */
  protected ArrayListUtils() {
    return;
  }

  
  /** 
   * Sort the ArrayList passed in. Performance checking is turned on.
   * @param list the ArrayList to sort
   */
  public static <T extends Comparable<? super T>> void sort(List<T> list) {
    // The Tracer times only the Collections.sort call, which sorts the caller's list in place. The
    // list must support set.
    Tracer t = new Tracer("ArrayListUtils.sort(ArrayList)");
    t.startTracer();
    
    Collections.sort(list);

    t.stopTracer();
    t.logTracer();
  }
  
  
  /**
   * Shuffles the list in place and trims it to at most numToPick elements.
   *
   * @param list - the list to get elements from
   * @param numToPick - the maximum number of elements to keep
   * @returns the shuffled and trimmed list
   */
  public static <T> ArrayList<T> pickRandomFromList(ArrayList<T> list,
                                                    int numToPick) {
    // Each call uses a new, unseeded Random, so repeated calls pick different elements. Pass your
    // own Random to get a repeatable order.
    return pickRandomFromList(list, numToPick, new Random());
  }
  
  /**
   * Shuffles the list in place and trims it to at most numToPick elements.
   *
   * @param list - the list to get elements from
   * @param numToPick - the maximum number of elements to keep
   * @param randomGen a Random object to use as a seed if you plan to be using other correlated lists
   * later on.
   * @returns the shuffled and trimmed list
   */
  public static <T> ArrayList<T> pickRandomFromList(ArrayList<T> list,
                                                    int numToPick,
                                                    Random randomGen) {
    // The whole list is shuffled in place before it is trimmed, so the caller's list changes and
    // the returned list is that same object. If numToPick >= size, every element is kept in
    // shuffled order.
    Collections.shuffle(list, randomGen);
    if (numToPick < list.size()) {
      trimToSize(list, numToPick);
    }
    return list;
  }


  /**
   * Checks that fromIndex and toIndex are in range, and throws an exception
   * if they aren't.
   */
  protected static void rangeCheck(int arrayLen, int fromIndex, int toIndex) {
    // This check runs first, so from=5, to=3 reports IllegalArgumentException even when 5 is
    // beyond arrayLen. toIndex == arrayLen is allowed because toIndex is exclusive.
    if (fromIndex > toIndex)
      throw new IllegalArgumentException("fromIndex(" + fromIndex +
        ") > toIndex(" + toIndex + ")");
    if (fromIndex < 0)
      throw new ArrayIndexOutOfBoundsException(fromIndex);
    if (toIndex  > arrayLen)
      throw new ArrayIndexOutOfBoundsException(toIndex);
  }

  
	/**
   * Searches the list for the specified object using the binary
   * search algorithm.  The list must be sorted into ascending order
   * according to the specified comparator (as by the
   * sort(List, Comparator) method), prior to making this call.
   * If it is not sorted, the results are undefined.  If the list contains
   * multiple elements equal to the specified object, there is no guarantee
   * which one will be found.
   *
   * @param list the list which is to be searched
   * @param key the value to be searched for
   * @param c the comparator by which the list is ordered.
   * @return index of the search key, if it is contained in the list;
   *	       otherwise, <tt>(-(<i>insertion point</i>)
   *	       - 1)</tt>.  The <i>insertion
   *         point</i> is defined as the point at which the
   *		     value would be inserted into the list: the index of the first
   *		     element greater than the key, or <tt>list.size()</tt>, if all
   *		     elements in the list are less than the specified key.  Note
   *		     that this guarantees that the return value will be <tt>&gt;=
   *		     0</tt> if and only if the key is found.
   * @throws ClassCastException if the list contains elements that are not
   *		  <i>mutually comparable</i> using the specified comparator,
   *		  or the search key is not comparable	 
   *		  with the elements of this list using this comparator.
   *
   * @see     Comparator
   */
  public static <T> int binarySearch(List<T> list, T key, Comparator<? super T> c) {
    int low = 0;
    // For an empty list, high is -1, so the loop is skipped and -1 is returned (insertion point
    // 0).
    int high =  list.size()-1;

    while (low <= high) {
      int mid = (low + high)/2;
      int cmp = c.compare(list.get(mid), key);

      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp > 0) {
        high = mid - 1;
      } else {
        return mid;            // key found
      }
    }
    // Example: searching [10,20,30] for 25 ends with low=2 and returns -3. The caller gets the
    // insertion point back as -(r+1) = 2.
    return -(low + 1);         // key not found.
  }

    
	/**
   * Searches the list for the specified object using the binary
   * search algorithm.  The list must be sorted into ascending order
   * according to the <i>natural ordering</i> of its elements (as by
   * the sort(List) method), prior to making this call.  If it is
   * not sorted, the results are undefined.  If the list contains
   * multiple elements equal to the specified object, there is no guarantee
   * which one will be found.
   *
   * @param list the list which is to be searched
   * @param key the object to be searched for
   * @return index of the search key, if it is contained in the list;
   *	       otherwise, <tt>(-(<i>insertion point</i>)
   *	       - 1)</tt>.  The <i>insertion
   *         point</i> is defined as the point at which the key would be
   *		     inserted into the list: the index of the first
   *		     element greater than the key, or <tt>list.size()</tt>, if all
   *		     elements in the list are less than the specified key.  Note
   *		     that this guarantees that the return value will be <tt>&gt;=
   *		     0</tt> if and only if the key is found.
   * @throws ClassCastException if the search key is not comparable	 
   *		  with the elements of the list, or the list contains elements
   *		  that are not <i>mutually comparable</i> (for example, strings and
   *		  integers).
   * @see Comparable
   */
  public static <T extends Comparable<? super T>> int binarySearch(
      List<T> list,
      T key) {
    int low = 0;
    // Same search as the comparator version, but uses compareTo. An empty list likewise returns
    // -1.
    int high =  list.size()-1;

    while (low <= high) {
        int mid = (low + high)/2;
        int cmp = list.get(mid).compareTo(key);

      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp > 0) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }

    return -(low + 1);  // key not found.
  }
    
    
  /** 
   * Compares the specified List to another List for equality.  Two
   * Lists are defined to be equal if they contain the same elements in
   * the same order.  This definition ensures that the equals method
   * works properly across different implementations of the List
   * interface.
   *
   * This method's behaviour is exactly the same as java.util.Arrays.equals()
   * except that it takes in a List instead of a typed array.
   * 
   * @param list1 the first list to compare
   * @param list2 the second list to compare
   * @return true if the two lists are equal.
   */
  public static boolean equals(List list1, List list2) {
    // This also covers both arguments being null, which counts as equal.
    if (list1==list2) {
      return true;
    }
    
    if (list1 == null || list2 == null) {
      return false;
    }
  
    int length = list1.size();
    if (list2.size() != length) {
      return false;
    }
    
    for (int i=0; i < length; i++) {
      Object o1 = list1.get(i);
      Object o2 = list2.get(i);
      // A null element matches only null. Any other element is compared with o1.equals(o2),
      // position by position.
      if (o1 == null ? o2 != null : !o1.equals(o2)) {
        return false;
      }
    }
  
    return true;
  }



  /**
   * Assigns the specified Object reference to each element of the specified
   * list. 
   * 
   * This method's behaviour is exactly the same as java.util.Arrays.fill()
   * except that it takes in a List instead of a typed array.
   *     
   * @param val the value to be stored in all elements of the list.
   */  
  public static <T> void fill(ArrayList<T> list, T val) {
    // Overwrites every existing slot. set never adds, so the size stays the same.
    fill(list, 0, list.size(), val);
  }
  
  
  /**
   * Assigns the specified Object reference to each element of the specified
   * range of the specified list.  The range to be filled extends from index
   * fromIndex, inclusive, to index toIndex, exclusive.  (If fromIndex and
   * toIndex are equal, the range to be filled is empty.)
   *
   * This method's behaviour is exactly the same as java.util.Arrays.fill()
   * except that it takes in a List instead of a typed array.
   * 
   * @param list the list to be filled.
   * @param fromIndex the index of the first element (inclusive) to be
   *        filled with the specified value.
   * @param toIndex the index of the last element (exclusive) to be
   *        filled with the specified value.
   * @param val the value to be stored in all elements of the list.
   * @throws IllegalArgumentException if fromIndex > toIndex
   * @throws ArrayIndexOutOfBoundsException if fromIndex < 0 or
   * 	       toIndex > list.length
   */
  public static <T> void fill(
      List<T> list,
      int fromIndex,
      int toIndex,
      T val) {
    // Bounds are checked before any write, so a bad range leaves the list untouched.
    rangeCheck(list.size(), fromIndex, toIndex);
    for (int i = fromIndex; i < toIndex; i++) {
      list.set(i,val);
    }
  }
  

  /**
   * One instance is shared by every caller of emptyList and emptySortedSet. It is returned both as
   * an ArrayList and as a SortedSet, so a change made through one caller is seen by all.
   */
  public final static EmptyArrayList EMPTY_LIST = new EmptyArrayList();

  /** 
   * Returns the shared empty list. If you want a SortedSet or Set, simply cast the
   * returned object. <strong>Do NOT alter the returned value</strong>
   * 
   * emptyList() will return the single shared object for any type of 
   * object you need. This reduces GC yet still gives you access to the EMPTY 
   * collection objects.
   * @return an object that is castable to an empty SortedSet, Set, or List 
   */
  @SuppressWarnings("unchecked")
  public final static <T> ArrayList<T> emptyList() {
    // The same raw object is returned whatever T is. That is why the unchecked warning is
    // suppressed.
    return EMPTY_LIST;
  }

  
  /** 
   * Returns an EmptySortedSet. If you want a List or Set, simply cast the
   * returned object. <strong>Do NOT alter the returned value</strong>
   * 
   * emptySortedSet() will return the single shared object for any type of 
   * object you need. This reduces GC yet still gives you access to the EMPTY 
   * collection objects.
   * @return an object that is castable to an empty SortedSet, Set, or List 
   */
  @SuppressWarnings("unchecked")
  public final static <T> SortedSet<T> emptySortedSet() {
    return EMPTY_LIST;
  }
  
  /**
   * Makes sure a List is only the desired size. If trimToSize >= list.size(),
   * this method does nothing. Convenient to call at the end of ArrayList filling.
   */
  public static void trimToSize(List list, int trimToSize) {
    // Clearing the subList view removes the tail from the backing list in one range operation.
    // trimToSize 0 empties the list, and a negative value makes subList throw
    // IndexOutOfBoundsException.
    if (trimToSize < list.size()) {
      // SUBLIST IS BACKED BY ARRAY LIST. THIS WILL DO WHAT WE WANT!
      list.subList(trimToSize, list.size()).clear();
    }
  }
  
  
  /**
	 * Converts a list of Integer objects to a int array.
	 * @param objList List of Integer objects
	 * @return array of ints
	 */
	public static int[] intObjListToIntArray(List<Integer> objList) {
    // Null input returns null, as in integerCollectionToIntArray.
    return integerCollectionToIntArray(objList);
	}
	
	
	/**
	 * Converts a collection of Integer objects to a int array.
	 * @param values Collection of Integer objects
	 * @return array of ints, or null if values is null
	 */
  public static int[] integerCollectionToIntArray(Collection<Integer> values) {
    if (values == null) {
      return null;
    }
    // The array is sized from size() before iterating. A null element throws NullPointerException
    // at intValue().
    int[] ary = new int[values.size()];
    int i = 0;
    Iterator<Integer> iter = values.iterator();
    while (iter.hasNext()) {
      ary[i++] = iter.next().intValue();
    }
    return ary;
  }
	
	/**
	 * A null array gives an empty list, never null.
	 */
	public static ArrayList<Integer> intArrayToIntObjList(int[] intarray) {
		ArrayList<Integer> retVal = new ArrayList<Integer>();
		
		if (intarray != null) {
			for (int ii = 0; ii < intarray.length; ++ii)
				retVal.add(intarray[ii]);
		}	
		
		return retVal;
	}
	
	/**
	 * When one side is null or empty, the other array itself is returned, not a copy. If both are
	 * null, the result is null. Example: {1,2} and {3} give a new array {1,2,3}.
	 */
	public static int[] combineArrays(int[] a1, int[] a2) {
		if (a1 == null || a1.length == 0) {
			return a2;
		}
		
		if (a2 == null || a2.length == 0) {
			return a1;
		}
	
		int newLength = a1.length + a2.length;
		int[] newArray = new int[newLength]; //this value is 0 initialized
		
		for (int ii = 0; ii < a1.length; ++ii) {
			newArray[ii] = a1[ii];
		}
		
		int offset = a1.length;
		for (int ii = 0; ii < a2.length; ++ii) {
			newArray[ii + offset] = a2[ii];
		}
		
		return newArray;
	}

	/**
	 * Modifes the list one so that all elements in list two are removed
	 * from it. 
	 * 
	 */
	public static <T1,T2> void removeList2FromList1(List<T1> one, List<T2> two) {
	  if ((one == null) || (two == null)) {
	    return;
	  }
	  
	  
		// Any Throwable, such as UnsupportedOperationException from an unmodifiable list, is
		// logged and swallowed. Removals made before the failure stay in place.
		try {
			// Hashing the second list turns each membership test into a lookup instead of a scan
			// of two.
			Set<T2> twoSet = new HashSet<T2>(two.size());
			for (int i = 0; i < two.size(); ++i) {
				twoSet.add(two.get(i));
			}
			
			// Walking backwards means removing at i never shifts an element that has not yet been
			// checked. Every occurrence of a listed value is removed.
			for (int i = one.size() - 1; i >= 0; --i) {
				if (twoSet.contains(one.get(i)))
					one.remove(i);
			}
			
		} catch (Throwable t) {
			LogManager.logThrowable(t);
		}
	}

	public static int getSafeSize(Collection collection) {
	  // A maxSize of -1 means no cap.
	  return getSafeSize(collection, -1);
	}

	/**
	 * Utility that null safely returns the collection size.
	 */	 
	public static int getSafeSize(Collection collection, int maxSize) {
		int size = 0;
		
		if (collection != null) {
			size = collection.size();
			
			// A negative maxSize disables the cap, and a null collection gives 0. Example: size 10
			// with maxSize 3 returns 3.
			if ((maxSize >= 0) && (size > maxSize)) {
			  size = maxSize;
			}
		}
		
		return size;
	}
	
  public static final <T> List<T> nullSafeList(List<T> list) {
    // Only null is replaced, by the immutable shared empty list. A non-null list is returned as
    // is.
    return (list == null) ? Collections.<T>emptyList() : list;
  }

	/**
	 * Modifes the list 'in' so that any element equal (as defined by the
	 * equals() method) to an earlier element is removed; the first occurrence
	 * of each value is kept.
	 */
	public static <T> void removeDuplicates(List<T> in) {
	  // A null list throws NullPointerException. Uniqueness follows the elements' equals and
	  // hashCode.
	  HashSet<T> hs = new HashSet<T>(in.size());
	  for (int i = 0; i < in.size(); ++i) {
	    if (hs.contains(in.get(i))) {
	      in.remove(i);
	      // After a removal, the next element has moved into slot i, so i is stepped back to check
	      // it. Example: [a,b,a,c] becomes [a,b,c].
	      --i;
	    } else {
	      hs.add(in.get(i));
	    }
	  }
	}
	
	/**
   * Returns an unmodifiable view of the list, or an empty list if it is null or empty.
   */
	public static final <T> List<T> optimizeAndProtectList(List<T> list) {
		if ((list == null) || (list.size() <= 0)) {
			// The result is immutable and is not backed by the argument.
			return Collections.<T>emptyList();
		} else {
		  // drop unused capacity before wrapping
		  if (list instanceof ArrayList<?>) {
		    ((ArrayList<?>)list).trimToSize();
		  }
	    // This is a read-only view, not a copy. The caller's ArrayList also loses its spare
	    // capacity, and later changes to it show through the view.
	    return Collections.unmodifiableList(list);
		}
	}
}
