/*
 * Counts object creations per name in a shared static map, but only when tracking was enabled at
 * class load. Callers report through countNewObject, and getMemoryCounts returns the live map,
 * whose Counter values print as plain numbers.
 */
package com.netflix.apputils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of Object use, so we can count who is not clearning up right.  But only on a
 * test servers
 */
public class MemoryTracker
{
    private static final Map <String, Counter> counters = new ConcurrentHashMap();

    public static Map getMemoryCounts()
    {
        return counters;
    }

    /**
     * Fixed at class load, so later changes to the property are ignored.
     */
    public static final boolean trackMemory = trackMemory();

    /**
     * Tracking is on only if the property is set and its value contains "STTEST" or "STDEV".
     */
    private static boolean trackMemory()
    {
        String fullDBURL = System.getProperty("netflix.pool.ST.url");

        if (fullDBURL == null) return false;

        if (fullDBURL.indexOf("STTEST") != -1)
        {
            return true;
        }
        else
        if (fullDBURL.indexOf("STDEV") != -1)
        {
            return true;
        }
        return false;
    }

    public static void countNewObject(String objName)
    {
        if (!trackMemory) return;
        incrementCount(objName);
    }

    public static void countNewObject(Object o)
    {
        if (!trackMemory) return;
        incrementCount(o.getClass().getName());
    }


    private static String PREFIX = "MEM, Object: ";

    /**
     * Synchronized so the lookup, first insert and increment act as one step; otherwise two
     * threads could each insert a new Counter and lose a count.
     */
    private static synchronized void incrementCount(String objName)
    {
        Counter counter = counters.get(objName);
        if (counter == null)
        {
            counter = new Counter();
            counters.put(objName, counter);
        }
        counter.value++;
    }

    private static class Counter
    {
        long value = 0;

        public String toString()
        {
            return String.valueOf(value);
        }
    }
}
