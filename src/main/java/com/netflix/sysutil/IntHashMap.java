package com.netflix.sysutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A hash map keyed by primitive ints, so keys are not boxed. Not synchronized. Null values are
 * allowed, and {@link #get} then cannot tell them from a missing key.
 *
 * <p>Subclasses choose how values are written when the map is serialized by overriding
 * {@link #writeMapEntries} and {@link #readMapEntries}.
 */
public class IntHashMap<V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_CAPACITY = 16;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * One entry of a bucket's chain.
     */
    static class Entry<V> {
        final int key;
        V value;
        Entry<V> next;

        Entry(int key, V value, Entry<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    /** The buckets; the length is always a power of two. */
    protected transient Entry<V>[] table;
    private transient int size;
    private final float loadFactor;

    public IntHashMap() {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    public IntHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public IntHashMap(int initialCapacity, float loadFactor) {
        this.loadFactor = loadFactor;
        this.table = newTable(tableSizeFor(initialCapacity));
    }

    public IntHashMap(Map<? extends Integer, ? extends V> map) {
        this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_CAPACITY), DEFAULT_LOAD_FACTOR);
        for (Map.Entry<? extends Integer, ? extends V> e : map.entrySet()) {
            put(e.getKey().intValue(), e.getValue());
        }
    }

    public int size() {
        return size;
    }

    /**
     * @return the value for key, or null if there is none
     */
    public V get(int key) {
        for (Entry<V> e = table[key & (table.length - 1)]; e != null; e = e.next) {
            if (e.key == key) {
                return e.value;
            }
        }
        return null;
    }

    /**
     * @return the value key had before, or null
     */
    public V put(int key, V value) {
        int index = key & (table.length - 1);
        for (Entry<V> e = table[index]; e != null; e = e.next) {
            if (e.key == key) {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        table[index] = new Entry<V>(key, value, table[index]);
        if (++size > table.length * loadFactor) {
            resize(table.length * 2);
        }
        return null;
    }

    private void resize(int capacity) {
        Entry<V>[] newTab = newTable(capacity);
        for (Entry<V> head : table) {
            for (Entry<V> e = head; e != null; ) {
                Entry<V> next = e.next;
                int index = e.key & (capacity - 1);
                e.next = newTab[index];
                newTab[index] = e;
                e = next;
            }
        }
        table = newTab;
    }

    /**
     * Writes every entry: its key, then its value as an object.
     */
    protected void writeMapEntries(ObjectOutputStream s) throws IOException {
        for (int index = table.length - 1; index >= 0; index--) {
            for (Entry<V> e = table[index]; e != null; e = e.next) {
                s.writeInt(e.key);
                s.writeObject(e.value);
            }
        }
    }

    /**
     * Reads size entries as {@link #writeMapEntries} wrote them.
     */
    @SuppressWarnings("unchecked")
    protected void readMapEntries(ObjectInputStream s, int size) throws IOException, ClassNotFoundException {
        for (int i = 0; i < size; i++) {
            int key = s.readInt();
            put(key, (V) s.readObject());
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeInt(table.length);
        s.writeInt(size);
        writeMapEntries(s);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        table = newTable(tableSizeFor(s.readInt()));
        int count = s.readInt();
        size = 0;
        readMapEntries(s, count);
    }

    @SuppressWarnings("unchecked")
    private static <V> Entry<V>[] newTable(int capacity) {
        return new Entry[capacity];
    }

    static int tableSizeFor(int capacity) {
        int n = 1;
        while (n < capacity) {
            n <<= 1;
        }
        return n;
    }
}
