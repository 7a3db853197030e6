package com.netflix.sysutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe hash map keyed by primitive ints. All entries live in one table; bucket i is
 * guarded by the lock object {@code segments[i % segments.length]}, so updates to buckets of
 * different segments run in parallel. Reads take no lock unless the key is not found. Null
 * values are not allowed.
 *
 * <p>Subclasses choose how values are written when the map is serialized by overriding
 * {@link #writeMapEntries} and {@link #readMapEntries}.
 */
public class ConcurrentIntHashMap<V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_CAPACITY = 32;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    private static final int NUM_SEGMENTS = 32;

    /**
     * A lock for the buckets of one segment.
     */
    protected static final class Segment implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * One entry of a bucket's chain; only the value changes after the entry is published.
     */
    protected static final class Entry<V> {
        final int key;
        volatile V value;
        final Entry<V> next;

        Entry(int key, V value, Entry<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    /** The bucket locks; their number is a power of two. */
    protected final Segment[] segments;

    /** The buckets; the length is a power of two and at least segments.length. */
    protected transient volatile Entry<V>[] table;

    private transient AtomicInteger size;
    private final float loadFactor;

    public ConcurrentIntHashMap() {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    public ConcurrentIntHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public ConcurrentIntHashMap(int initialCapacity, float loadFactor) {
        this.loadFactor = loadFactor;
        this.segments = new Segment[NUM_SEGMENTS];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new Segment();
        }
        this.table = newTable(Math.max(IntHashMap.tableSizeFor(initialCapacity), NUM_SEGMENTS));
        this.size = new AtomicInteger();
    }

    public ConcurrentIntHashMap(Map<? extends Integer, ? extends V> map) {
        this(Math.max((int) (map.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_CAPACITY), DEFAULT_LOAD_FACTOR);
        for (Map.Entry<? extends Integer, ? extends V> e : map.entrySet()) {
            put(e.getKey().intValue(), e.getValue());
        }
    }

    public int size() {
        return size.get();
    }

    /**
     * @return the value for key, or null if there is none
     */
    public V get(int key) {
        V value = find(table, key);
        if (value != null) {
            return value;
        }
        // Not seen without a lock: look again under the bucket's lock, which sees every
        // completed update.
        synchronized (segments[key & (segments.length - 1)]) {
            return find(table, key);
        }
    }

    /**
     * @return the value key had before, or null
     * @throws NullPointerException if value is null
     */
    public V put(int key, V value) {
        if (value == null) {
            throw new NullPointerException();
        }
        boolean grow;
        synchronized (segments[key & (segments.length - 1)]) {
            Entry<V>[] tab = table;
            int index = key & (tab.length - 1);
            for (Entry<V> e = tab[index]; e != null; e = e.next) {
                if (e.key == key) {
                    V old = e.value;
                    e.value = value;
                    return old;
                }
            }
            tab[index] = new Entry<V>(key, value, tab[index]);
            grow = size.incrementAndGet() > tab.length * loadFactor;
        }
        if (grow) {
            resize(0);
        }
        return null;
    }

    private static <V> V find(Entry<V>[] tab, int key) {
        for (Entry<V> e = tab[key & (tab.length - 1)]; e != null; e = e.next) {
            if (e.key == key) {
                return e.value;
            }
        }
        return null;
    }

    /**
     * Takes every segment lock in order, then doubles the table if it is still too full.
     */
    private void resize(int segment) {
        if (segment < segments.length) {
            synchronized (segments[segment]) {
                resize(segment + 1);
            }
            return;
        }
        Entry<V>[] oldTab = table;
        if (size.get() <= oldTab.length * loadFactor) {
            return;
        }
        int capacity = oldTab.length * 2;
        Entry<V>[] newTab = newTable(capacity);
        for (Entry<V> head : oldTab) {
            for (Entry<V> e = head; e != null; e = e.next) {
                int index = e.key & (capacity - 1);
                newTab[index] = new Entry<V>(e.key, e.value, newTab[index]);
            }
        }
        table = newTab;
    }

    /**
     * Writes every entry as true, its key and its value as an object, then false.
     */
    protected void writeMapEntries(ObjectOutputStream s) throws IOException {
        for (int k = 0; k < segments.length; ++k) {
            synchronized (segments[k]) {
                Entry<V>[] tab = table;
                for (int i = k; i < tab.length; i += segments.length) {
                    for (Entry<V> e = tab[i]; e != null; e = e.next) {
                        s.writeBoolean(true);
                        s.writeInt(e.key);
                        s.writeObject(e.value);
                    }
                }
            }
        }
        s.writeBoolean(false);
    }

    /**
     * Reads entries as {@link #writeMapEntries} wrote them.
     */
    @SuppressWarnings("unchecked")
    protected void readMapEntries(ObjectInputStream s) throws IOException, ClassNotFoundException {
        while (s.readBoolean()) {
            int key = s.readInt();
            put(key, (V) s.readObject());
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        writeMapEntries(s);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        table = newTable(DEFAULT_CAPACITY);
        size = new AtomicInteger();
        readMapEntries(s);
    }

    @SuppressWarnings("unchecked")
    private static <V> Entry<V>[] newTable(int capacity) {
        return new Entry[capacity];
    }
}
