/*
 * Wraps a HashSet of strings, so insertion order is not kept and duplicates are dropped; add and
 * remove report whether the set changed.
 */
package com.netflix.sysutil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class StringBunch implements Serializable {
    private static final long serialVersionUID = 1L;

    HashSet _h = new HashSet();

    public StringBunch() {
    } // default constructor

    public boolean add(String s) {
        return _h.add(s);
    }

    public boolean remove(String s) {
        return _h.remove(s);
    }

    public boolean contains(String s) {
        return _h.contains(s);
    }

    public boolean isEmpty() {
        return _h.isEmpty();
    }

    public int size() {
        return _h.size();
    }

    public String[] toArray() {
        // The array is sized from the set and filled in the set's iteration order, not the order
        // strings were added.
        String[] s = new String[_h.size()];
        int count = 0;
        Iterator i = _h.iterator();
        while (i.hasNext())
            s[count++] = (String) i.next();

        return s;
    }

    public void clear() {
        _h.clear();
    }
    
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return _h.hashCode();
	}

}
