/*
 * Each override here, including clone and toString, calls the inherited method while holding this
 * map's monitor, so calls on one instance run one at a time.
 */
package com.sun.jersey.api.client;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.sun.jersey.client.impl.CopyOnWriteHashMap;

/**
 * The property map of a {@link ThreadSafeClient}: Jersey's copy-on-write map with every access
 * synchronized, so threads may read and change it at the same time.
 */
public class ThreadSafeHashMap<K, V> extends CopyOnWriteHashMap<K, V> {

    /**
     * Copies under the lock, so no put or remove runs partway through the copy.
     */
    @Override
    public synchronized CopyOnWriteHashMap<K, V> clone() {
        return super.clone();
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(Object value) {
        return super.containsValue(value);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    /**
     * The lock is held only while the view is returned, not while a caller later iterates over it.
     */
    @Override
    public synchronized Set<K> keySet() {
        return super.keySet();
    }

    @Override
    public synchronized Collection<V> values() {
        return super.values();
    }

    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        return super.entrySet();
    }

    @Override
    public synchronized String toString() {
        return super.toString();
    }
}
