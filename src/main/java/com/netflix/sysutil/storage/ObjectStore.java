/*
 * Keeps named, process-wide caches of Integer objects, so that repeated requests for a value in
 * one store return the same instance. A store is created on its first lookup and kept in a static
 * sorted map for the life of the class. getInteger counts hits and misses per store, and toString
 * reports a store's name, size, hits and misses.
 */
package com.netflix.sysutil.storage;

import com.netflix.sysutil.IntHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ObjectStore {

    private static Map<String, ObjectStore> __stores = new TreeMap<String, ObjectStore>();

    private IntHashMap<Integer> _store;
    private long _hits;
    private long _misses;
    private String _name;
    
    private ObjectStore() {
        
    }
    
    private ObjectStore(String name) {
        _name = name;
        _store = new IntHashMap<Integer>();
        _hits = 0;
        _misses = 0;
    }
    
    /**
     * The same name always returns the same store; a null or empty name throws StorageException.
     */
    public synchronized static ObjectStore getSpecificStore(String name) throws StorageException {
        if (!isValidName(name)) throw new StorageException();
        ObjectStore os = __stores.get(name);
        if (os == null) {
            os = new ObjectStore(name);
            __stores.put(name, os);
        }
        return os;
    }
    
    /**
     * Returns the non-empty store names, one per line in sorted order.
     */
    public synchronized static String getStats() {
        StringBuffer sb = new StringBuffer();
        String m = null;
        Iterator i = __stores.keySet().iterator();
        while (i.hasNext()) {
            m = (String)i.next();
            if (m != null && m.length() > 0) {
                sb.append(m);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public synchronized Integer getInteger(int i) {
        Integer iobj = _store.get(i);
        if (iobj == null) {
            // The first request for a value creates and caches it, which counts as a miss.
            iobj = new Integer(i);
            _store.put(i, iobj);
            _misses++;
        } else _hits++;
        return iobj;
    }

    public String toString() {
        return _name + ", " + _store.size() + ", " + _hits + ", " + _misses;
    }

    private static boolean isValidName(String name) {
        if (name == null || name.length() == 0) return false;
        return true;
    }

}
