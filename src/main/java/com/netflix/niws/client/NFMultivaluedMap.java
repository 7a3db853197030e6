package com.netflix.niws.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The headers and query parameters of a REST call: each key holds a list of values.
 */
public class NFMultivaluedMap<K, V> extends HashMap<K, List<V>> implements MultivaluedMap<K, V> {

    private static final long serialVersionUID = 1L;

    @Override
    public void putSingle(K key, V value) {
        List<V> values = new ArrayList<V>();
        values.add(value);
        put(key, values);
    }

    /** Adds a value in its text form; a null value is skipped. */
    @Override
    @SuppressWarnings("unchecked")
    public void add(K key, V value) {
        if (value == null) {
            return;
        }
        List<V> values = get(key);
        if (values == null) {
            values = new ArrayList<V>();
            put(key, values);
        }
        values.add(value instanceof String ? value : (V) String.valueOf(value));
    }

    /** Puts the value before the values the key holds. */
    public void addFirst(K key, V value) {
        List<V> values = get(key);
        if (values == null) {
            values = new ArrayList<V>();
            put(key, values);
        }
        values.add(0, value);
    }

    /**
     * Adds a number, in its text form.
     */
    @SuppressWarnings("unchecked")
    public void add(K key, int value) {
        add(key, (V) String.valueOf(value));
    }

    @Override
    public V getFirst(K key) {
        List<V> values = get(key);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }
}
