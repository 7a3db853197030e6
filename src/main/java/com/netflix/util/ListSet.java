package com.netflix.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;

/**
 * ListSet implementation.
 * Insert-ordered collection that doesn't allow duplicates.
 * Combines the behavior of ArrayList and HashSet.
 */
public abstract class ListSet<T> implements List<T>, SortedSet<T>, Serializable
{	
  private static final long serialVersionUID = 2L;
  
  /**
   * _items and _list must always hold the same elements. Every mutation updates both, and _items
   * is what rejects duplicates.
   */
  protected Set<T> _items;
  protected List<T> _list;
    
  
  /**
   * List and SortedSet each give a default spliterator; this one walks the list in order.
   */
  public java.util.Spliterator<T> spliterator() {
    return java.util.Spliterators.spliterator(this, java.util.Spliterator.ORDERED | java.util.Spliterator.DISTINCT);
  }

  public ListSet(List<T> list) {
	  // The given list becomes the backing store itself and must start empty. _items starts empty,
	  // so elements already in the list would be unknown to contains and add.
	  _list = list;
	  _items = new HashSet<T>();
  }

  public ListSet(List<T> list, int initialCapacity) {
	  _list = list;
    _items = new HashSet<T>(initialCapacity);
  }
  
  public ListSet(List<T> list, Collection<? extends T> source) {
	  _list = list;
    _items = new HashSet<T>(source.size());
    // Goes through add, so a duplicate in source is dropped and the first occurrence wins.
    addAll(source);
  }
  
  /**
   * @return a sorted set of elements from fromElement (in, inclusive) to 
   *         toElement (ex, exclusive)
   * @throws IllegalArgumentException if startElement is not in this set, or
   *           if it comes after endElement or endElement is not in this set.
   */
  public SortedSet<T> subSet(T startElement, T endElement) {
	  // "Sorted" here means insertion order. endElement is excluded, and a missing element gives
	  // -1, which fails the check.
	  int startIndex = indexOf(startElement);
	  int endIndex = indexOf(endElement);
    
		if (startIndex <= endIndex && startIndex >= 0) {
			// The cast holds because subList always returns an ArraySet.
			return(ListSet<T>)subList(startIndex, endIndex);
		} else {
	    throw new IllegalArgumentException(startIndex + " <= " + endIndex);
		}
  }

  /**
   * @return a view of the portion of this set whose elements come before
   *          toElement 
   * @throws IllegalArgumentException if toElement is not in this set. 
   */
  public SortedSet<T> headSet(T toElement) {
	  int startIndex = 0;
	  // A missing toElement gives -1 and throws. The first element gives an empty view.
	  int endIndex = indexOf(toElement);
    
		if (startIndex <= endIndex && startIndex >= 0) {
			return(ListSet<T>)subList(startIndex, endIndex);
		} else {
	    throw new IllegalArgumentException(toElement + " is not in this set");
		}
  }

  /**
   * @return a view of the portion of this set from fromElement (inclusive)
   *           to the end 
   * @throws IllegalArgumentException if fromElement is not in this set
   */
  public SortedSet<T> tailSet(T fromElement) {
	  int startIndex = indexOf(fromElement);
	  int endIndex = _list.size();
    
		if (startIndex >= 0 && startIndex <= endIndex) {
			return(ListSet<T>)subList(startIndex, endIndex);
		} else {
	      throw new IllegalArgumentException(fromElement + " is not in this set");
		}
  }

  /**
   * @param fromIndex (inclusive)
   * @param toIndex (exclusive)
   * @return a List view of the portion of this Set between
   *            the specified fromIndex, inclusive, and toIndex, exclusive
   */
  public List<T> subList(int fromIndex, int toIndex) {
	  // The view shares this set's _items rather than a filtered copy. Writes through the view
	  // reach both this set's list and its hash set.
	  List<T> viewList = _list.subList(fromIndex, toIndex);
	  ArraySet<T> view = new ArraySet<T>();
	  view._list = viewList;
	  view._items = _items;
	  return view;
  }

  /**
   * @return the number of elements in this Set
   */
  public int size() {
	  return _list.size();
  }

  /**
   * Remove all of the elements from this Set
   */
  public void clear() {
	// Removes only this list's elements from _items, so clearing a subList view leaves the rest of
	// the parent's entries.
	_items.removeAll(_list);
    _list.clear();
  }

  /**
   * @return true if this Set contains no elements
   */
  public boolean isEmpty() {
	  return _list.isEmpty();
  }

  /**
   * Returns true if this Set contains the specified element
   * @param o The object whose presence in the set is to be tested
   * @return true if the specified object is an element of this Set; 
   *          false otherwise.
   */
  public boolean contains(Object o) {
	  boolean isContained = false;
	  if (_items.contains(o)) {
	  	// The _list check is needed because _items may be shared with a parent or view. A hit
	  	// there alone does not prove the element is in this list's range.
	  	isContained = _list.indexOf(o) > -1;
	  }
	  return isContained;
  }

  /**
   * @return an Object array containing all of the elements in this Set
   */
  public Object[] toArray() {
	  return _list.toArray();
  }

  /**
   * Add the specified Object to this Set
   * (if it isn't already in this Set)
   * @param o The Object to add
   * @return true if this Set was changed;
   *          false if it wasn't (already had the Object).
   */
  public boolean add(T o) {
	  // _items decides duplicates, so T's equals and hashCode define uniqueness. In a view, an
	  // element held elsewhere in the parent also counts as a duplicate.
	  if (_items.add(o)) {
  	_list.add(o);
  	return true;
	  } else {	
  	return false;
	  }
	
  }

  /**
   * Remove the specified Object from this Set
   * @param o the Object to be removed 
   * @return true if the Set changed; false if not 
   * 		  (the Object wasn't in the set)
   */
  public boolean remove(Object o) {
	  boolean bRemoved = false;
	  if (contains(o) && _items.remove(o)) {
	  	_list.remove(o);
	  	bRemoved = true;
	  }
	  return bRemoved;
  }

  /**
   * Add all values from the specified collection to this Set 
   * (if they are not already in this Set).  
   * @param c Collection to add to this Set
   * @return true if the Set changed; 
   *         false if it didn't (no new items were added)
   */
  public boolean addAll(Collection<? extends T> c) {
	  boolean bAddedAny = false;
	  Iterator<? extends T> iter = c.iterator();
	  boolean bSuccess;
	  while (iter.hasNext()) {
	  	// Every element is tried even after one is rejected. The result is true if any add
	  	// succeeded.
	  	bSuccess = add(iter.next());
	  	if (!bAddedAny) {
	  		bAddedAny = bSuccess;
	  	}
	  }
	  return bAddedAny;
  }

  /**
   * @param c Collection of elements to check for
   * @return true if this Set contains all of the elements of Collection c
   */
  public boolean containsAll(Collection<?> c) {
	  boolean bContainsAll = true;
	  Iterator iter = c.iterator();
	  // Stops at the first missing element.
	  while (iter.hasNext() && bContainsAll) {
	  	bContainsAll = contains(iter.next());
	  }
	  return bContainsAll;
  }

  /**
   * Remove all elements of Collection c from this Set.
   * @param c Collection containing elements to be removed from this Set.
   * @return true if the Set changed; false if it didn't
   */
  public boolean removeAll(Collection<?> c) {
	  int removeCount = 0;
	  for (Object element : c)
	  	if (remove(element)) {
	  	removeCount++;
	  	}
	  return removeCount > 0;
  }

  /**
   * Removes all of the elements from this set that are not contained 
   * in the specified collection.
   * @param c Collection of elements to check for
   * @return true if the Set changed; false if it didn't
   */
  public boolean retainAll(Collection<?> c) {
	  // Elements are collected first so _list is not modified while the for loop is iterating over
	  // it.
	  Set removedElements = new HashSet();
	  for (T element : _list)
	  	if (!c.contains(element)) {
	  	removedElements.add(element);
	  	}
	  return !removedElements.isEmpty() && removeAll(removedElements);
  }
  
  /**
   * @return an Iterator over all elements in the Set
   */
  public Iterator<T> iterator() {
    // Uses ListSetIterator so that remove through the iterator keeps _items in step.
    return listIterator();
  }
  
	public<E> E[] toArray(E[] a) {
		return _list.toArray(a);
	}

  /**
   * @return the first element currently in this set,
   *           or null if this set is empty
   */
  public T first() {
	  T first = null;
	  if (_list.size() > 0) {
	  	first = _list.get(0);
	  	
	  }
	  return first;
  }

  
  /**
   * @return the last element currently in this set,
   *           or null if this set is empty
   */
  public T last() {
	  T last = null;
	  if (_list.size() > 0) {
	  	last = get(size() - 1);
	  }
      return last;
  }
  
  /**
   * @return the comparator
   */
  public Comparator<? super T> comparator() {
	  // Null means no comparator: order is insertion order, not natural ordering.
	  return null;
  }
  
  /**
   * Return the Object at the specified index in this List.
   * @param index The position of where to get the element
   * @return The selected Object
   */
  public T get(int index) {
	  return _list.get(index);
  }
  /**
   * Remove the element at the specified index from this List.
   * @param index The position of where to remove an element
   * @return The Object that was removed
   */
  public T remove(int index) {	
	  T o = _list.remove(index);
	  if (o != null) {
	  	_items.remove(o);
	  }
	  return o;
  }

  /**
   * Add a new value at a specified position in this List
   * (if it doesn't already exist).
   * @param index the position of where to add an element
   * @param element the element to add to the Set
   */
   public void add(int index, T element) {
     // A duplicate is silently ignored here, unlike set(), which throws.
     if (!_items.contains(element)) {
       _list.add(index, element);
       _items.add(element);
     }
   }


  /**
   * @param o The object to be found
   * @return The index of the specified Object
   */
  public int indexOf(Object o) {
	  int index = -1;
	  if (contains(o)) {
	  	index = _list.indexOf(o);
	  }
	  return index;
  }
	
  /**
   * @param o The object to be found
   * @return The index (last, in the case of this implementation) of the 
   *           specified Object
   */
  public int lastIndexOf(Object o) {
	  // Elements are unique, so the first and last index are always the same.
	  return indexOf(o);
  }
	
  /**
   * Add the elements of the specified collection to this Set
   * (at the specified index)
   * if they don't already exist.
   * @param index The starting position of where to add new elements
   * @param c The Collection of elements to add
   * @return true if the set changed; false if it didn't
   */
  public boolean addAll(int index, Collection<? extends T> c) {
	  boolean bAddedAny = false;
	  int curIndex = index;
	  Iterator<? extends T> iter = c.iterator();
	  while (iter.hasNext()) {
	  	T element = iter.next();
	  	if (!_items.contains(element)) {
	  		bAddedAny = true;
	  	  // curIndex advances only for inserted elements, so the new ones stay contiguous and in
	  	  // order. Example: index 1 with [x, existing, y] puts x at 1 and y at 2.
	  	  add(curIndex++, element);
	  	}
	  }
	  return bAddedAny;
  }
	
  /**
   * @param index - index of first element to be returned from the list 
   *            iterator (by a call to the next method) 
   * @return a list iterator of the elements in this list, starting at
   *              the specified position in this list
   * @throws IndexOutOfBoundsException if the index is out of range 
   *              (index < 0 || index > size())
   */
  public ListIterator<T> listIterator(int index) {
    // The iterator runs over the whole set starting at index, so its nextIndex and previousIndex
    // count from 0 of this set.
    return new ListSetIterator(index);
  }

  /**
   * @return a list iterator of the elements in this list (in proper
   *                sequence)
   */
  public ListIterator<T> listIterator() {
    return new ListSetIterator();
  }
  
  /**
   * Replace the object at the specified index with element.
   * This will always add an object (if it isn't already there) with the new
   * list position. If someone wants to not allow modification of the list
   * due to this call, they should probably override this method or use
   * cast it to a List.
   * @return the old value of index
   * @throws IllegalArgumentException if this Collection
   *         already contains the specified element.
   */
  public T set(int index, T element) {
    T oldElement = get(index);
    // Allowed when the new element equals the old one or is not yet in the set. Otherwise nothing
    // changes and an exception is thrown.
    if (oldElement.equals(element)||!_items.contains(element)) {
      oldElement = _list.set(index, element);
      if (!oldElement.equals(element)) {
        _items.remove(oldElement);
      }
      _items.add(element);
      return(oldElement);
    } else {
      throw new IllegalArgumentException("set already contains the specified element: " + element.toString());
    }
  }
  
	/**
	 * @return a textual representation of this collection.
	 */
	public String toString() {
	  return _list.toString();
	}

    /**
	 * @param o the object to be compared for equality with 
	 * this Set.
     * @return true if the specified Object is equal to this Set.
	 */
	public boolean equals(Object o) {
		// Order matters: two ListSets with the same elements in different orders are not equal. A
		// ListSet equals a plain List with the same sequence.
		if (o instanceof ListSet) {
			return _list.equals(((ListSet)o)._list);
		} else if (o instanceof List) {
			return _list.equals(o);
		} else {
			return false;
		}
	}
  
	/**
	 * @return the hashCode for this Set.
	 */
	public int hashCode() {
		// Consistent with List.hashCode, matching equals above.
		return _list.hashCode();
	}
  
  /**
	 * Private ListIterator class for a ListSet.
	 * This allows keeping track of the last element returned by 
	 * next() or previous(), so that the _items Set can be updated
	 * if remove() or set() is used on the Iterator.
	 */
	private class ListSetIterator implements ListIterator<T> {

		/**
		 * The main Iterator for the ListIterator
		 */
		private final ListIterator<T> _lIter;

		/** 
		 * The last object used by next() or previous()
		 */
		private T _lastObject = null;

		/**
		 * Constructor
		 */
		public ListSetIterator() {
			_lIter = _list.listIterator();
		}

		/**
		 * Constructor starting at the given index
		 */
		public ListSetIterator(int index) {
			_lIter = _list.listIterator(index);
		}

		/**
		 * @return true if the Iterator has a next() element.
		 */
      public boolean hasNext() {
			return _lIter.hasNext();
		}

		/**
		 * @return the next element in the iteration.
		 */
      public T next() {
			// Remembered so that remove and set know which entry to update in _items.
			_lastObject = _lIter.next();
			return _lastObject;
		}
  
		/**
		 * @return true if the Iterator has a previous() element.
		 */
      public boolean hasPrevious() {
			return _lIter.hasPrevious();
		}

		/**
		 * @return the previous element in the iteration.
		 */
      public T previous() {
			_lastObject = _lIter.previous();
			return _lastObject;
		}

		/**
		 * @return the index of the element that would be returned 
		 * by a subsequent call to next.
		 */
      public int nextIndex() {
			return _lIter.nextIndex();
		}

		/**
		 * @return the index of the element that would be returned 
		 * by a subsequent call to previous.
		 */
      public int previousIndex() {
			return _lIter.previousIndex();
		}

		/**
		 * Removes from the underlying collection the last element returned
		 * by the iterator. This method can be called only once per call to next.
		 * It also removes the object from the _items Set as well.
		 * The behavior of an iterator is unspecified if the underlying collection 
		 * is modified while the iteration is in progress in any way other than 
		 * by calling this method.
		 * @throws IllegalStateException
		 */
      public void remove() {
			// A null _lastObject means there is no current element, so a second remove, or remove
			// after add or set, throws.
			if (_lastObject != null) {
				_lIter.remove();
				_items.remove(_lastObject);
				_lastObject = null;
			} else {
				throw new IllegalStateException("No Object to remove");
			}
		}

		/**
		 * Replaces the last element returned by next or previous with 
		 * the specified element.
		 * If the last element was not the same as the element in set,
		 * the _items Set will be updated to reflect that the _lastObject
		 * was removed, and the new element was added.
		 * @param element
		 * @throws IllegalStateException if neither next nor previous 
		 * have been called, or remove or add have been called after 
		 * the last call to next or previous
		 */
      public void set(T element) {
			if (_lastObject != null) {
				if (_lastObject.equals(element)) {
					// Setting an equal element changes nothing in the list but still clears
					// _lastObject, so a following remove or set throws.
					_lastObject = null;
				} else {
					// The duplicate check runs before any change, so a rejected set leaves both
					// the list and _items untouched.
					if (_items.contains(element)) {
						throw new IllegalArgumentException("Set already contains this object!");
					}
					_lIter.set(element);
					_items.remove(_lastObject);
					_items.add(element);
					_lastObject = null;
				}			
			} else {
				throw new IllegalStateException("No Object to replace");
			}
		}

		/**
		 * Inserts the specified element into the list, if it doesn't already exist
		 * in the _items Set.
		 * The element is inserted immediately before the next element 
		 * that would be returned by next
		 * @param element
		 */
      public void add(T element) {
			if (_items.contains(element)) {
				throw new IllegalArgumentException("Set already containst this object!");
			} else {
				// Inserts before the cursor and clears _lastObject, so remove cannot follow add.
				_lIter.add(element);
				_items.add(element);
				_lastObject = null;
			}
		}
  
	}
}
