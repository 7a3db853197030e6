package com.netflix.apputils.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A multimap implementation that directly extends HashMap (where the value is List<V>).
 */
public class ListValuedMap<K, V> extends HashMap<K, List<V>> {
    /**
     * This will never return null.  I.e. if there's no key matching the given K, then Collections.<V>emptyList is returned.
     */
    @Override
    public List<V> get(Object key) {
        List<V> result = super.get(key);
        // Absent keys and keys mapped to null both yield the immutable empty list, so callers must
        // never add to a returned empty result.
        if (result == null)
            result = Collections.emptyList();
        return result;
    }

    /**
     * This is convenience method for assigning a key/value pair.  Map users tend to assume 'put' to replace existing values, but
     * 'add' always adds values to the list mapped to the key: (a) it adds a new mapping if the key doesn't yet exist, and
     * (b) otherwise, adds the given value to the list of existing values unless it is already present.
     *
     * @param k key
     * @param v value to add
     */
    public void add(K k, V v) {
        if (containsKey(k)) {
            List<V> vs = super.get(k);
            // A key can be present with a null value if it was stored through put; a fresh list
            // replaces it.
            if (vs == null) {
                vs = new ArrayList<V>();
                vs.add(v);
                this.put(k, vs);
            } else if (vs.contains(v) == false) {
                vs.add(v);
            }
        } else {
            List<V> values = new ArrayList<V>();
            values.add(v);
            this.put(k, values);
        }
    }
}
