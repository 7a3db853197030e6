package com.netflix.apputils;

import com.netflix.sysutil.ConcurrentIntHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one instance per equal value so repeated values are held once in memory. All state is
 * static and filled by the static initializer at class load.
 */
public class BasicObjectCache {

	/**
	 * Get a normalized version of the passed in object
	 * if it is the same (.equals()) as something we 
	 * have cached. Integers have an optimized normalization
	 * and all other objects use a standard hashmap.
	 */
	public static Object normalizedValue(Object key) {
		if(key == null)
			return null;

		// Integers are handled separately
		if(key instanceof Integer) {
			return(normalizedInteger((Integer)key));
		}

		// A hit returns the shared instance. A miss returns the caller's own object, and this
		// method never adds it to cachemap.
		Object cachedValue = cachemap.get(key);
		if(cachedValue != null) {
			MemoryTracker.countNewObject(BASICOBJ_INT);
			return(cachedValue);
		}

		MemoryTracker.countNewObject(BASICOBJ_MISSEDINT);
		return(key);
	}

	/**
	 * Get a normalized Integer version of the passed in value
	 * if we have an Integer equivalent instance already in memory.
	 */
	public static Integer normalizedInteger(int key) {
		Integer cachedValue = intCacheMap.get(key);
		if(cachedValue != null) {
			MemoryTracker.countNewObject(BASICOBJ_INT);
			return(cachedValue);
		}

		MemoryTracker.countNewObject(BASICOBJ_MISSEDINT);
		// A miss allocates a new Integer on every call, so values outside the cache never share an
		// instance.
		return(new Integer(key));
	}

	/**
	 * Get a normalized Integer version of the passed in value
	 * if we have an Integer equivalent instance already in memory.
	 */
	public static Integer normalizedInteger(Integer key) {
		Integer cachedValue = intCacheMap.get(key);
		if(cachedValue != null) {
			MemoryTracker.countNewObject(BASICOBJ_INT);
			return(cachedValue);
		}

		MemoryTracker.countNewObject(BASICOBJ_MISSEDINT);
		return(key);
	}

	/**
	 * takes an int and returns a preallocated Integer object if inside
	 * the range of commonly used values, otherwise a normalized one
	 */
	public static Integer makeInteger(int val) {
		if(val >= MIN_CACHED_SMALLINT && val <= MAX_CACHED_SMALLINT) {
			MemoryTracker.countNewObject(BASICOBJ_INT);
			// Plain array lookup with no hashing. Slot 0 holds -1, so val 500 maps to slot 501.
			return(cachedIntegers[val - MIN_CACHED_SMALLINT]);
		}

		// we do not call MemoryTracker.countNewObject here 
		// because normalizedInteger ends up doing that
		return(normalizedInteger(val));
	}

	/**
	 * Get the Long object that represents a long.
	 */
	public static Long makeLong(long val) {
		// Autoboxing goes through Long.valueOf; no cache in this class is consulted.
		return(val);
	}

	/**
	 * Get the Long object that represents a long.
	 */
	public static Long makeLong(Long val) {
		return(val);
	}
	
	/**
	 * Returns a Long object from a String.
	 * @param str the string which may be interpreted as a long.
	 */
	public static Long makeLong(String str) {
		// Long.parseLong throws NumberFormatException on null or non-numeric input.
		return makeLong(Long.parseLong(str));
	}

	/**
	 * Delegation method to call makeInteger(int)
	 */
	public Integer getNormalizedInteger(int val) {
		return(makeInteger(val));
	}

	public static Integer makeInteger(Integer val) {
	// Null passes through unchanged, unlike the int and String overloads.
	if(val == null)
		return(val);

	int intVal = val.intValue();

	if(intVal >= MIN_CACHED_SMALLINT && intVal <= MAX_CACHED_SMALLINT) {
			MemoryTracker.countNewObject(BASICOBJ_INT);
			return(cachedIntegers[intVal - MIN_CACHED_SMALLINT]);
		}

		return(normalizedInteger(val));
	}

	public static Integer makeInteger(String str) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric input.
		return makeInteger(Integer.parseInt(str));
	}

	/**
	 * takes a float and returns a number object that will work for that float
	 * this will shortcut over Float caching.
	 */
	public static Float makeFloat(float val) {
		// Comparisons are exact. -0.0 is kept apart from 0.0 by its bits, so it keeps its sign.
		// NaN matches none of these and falls through to normalizedValue.
		if (val == 0.0 && Float.floatToRawIntBits(val) == 0) {
			return float0;
		}
		else if (val == 1.0) {
			return float1;
		}
		else if (val == 2.0) {
			return float2;
		}
		else if (val == 3.0) {
			return float3;
		}
		else if (val == 4.0) {
			return float4;
		}
		else if (val == 5.0) {
			return float5;
		}
		else if (val == -3.0) {
			return floatNeg3;
		}
		else if (val == -2.0) {
			return floatNeg2;
		}
		else if (val == -1.0) {
			return floatNeg1;
		}
        // Hits only when val equals a key that the 0.1F loop in init() produced. Repeated float
        // addition means those keys can differ from a literal such as 0.7F.
        return (Float) normalizedValue(new Float(val));
	}

	/**
	 * Initialize (preload with commonly used objects) our caches.
	 * This static method is called by the static initializer automatically
	 * so there is no need to call explicitly.
	 */
	private static void init() {
		// the main idea here is to pre-cache (pre-load) commonly used
		// values into memory at class loading time so they exist once
		// in memory. we will check the objects we return vs this
		// master listing, and just return these when the values
		// are the same.

		// look in the ascii ranges (0-9, a-z, and A-Z) and then
		// fill in some common strings
		addStringRange('0', '9');
		addStringRange('a', 'z');
		addStringRange('A', 'Z');
		cachemap.put("", "");
		cachemap.put(" ", " ");

		// also precache commonly used Integers
		cachedIntegers = new Integer[MAX_CACHED_SMALLINT - MIN_CACHED_SMALLINT + 1]; 
		for(int i=MIN_CACHED_SMALLINT; i<=MAX_CACHED_SMALLINT; i++) {
			Integer intval = new Integer(i);
			intCacheMap.put(intval, intval);
			cachedIntegers[i - MIN_CACHED_SMALLINT] = intval;
		}

		// Precache Float
		for(float i=0; i<=5; i += 0.1F) {
            Float fl = new Float(i);
            cachemap.put(fl, fl);
		}

		// now the specialized cache maps
        floatNeg3 = (Float) normalizedValue(new Float(-3));
        floatNeg2 = (Float) normalizedValue(new Float(-2));
        floatNeg1 = (Float) normalizedValue(new Float(-1));
        cachemap.put(floatNeg3, floatNeg3);
        cachemap.put(floatNeg2, floatNeg2);
        cachemap.put(floatNeg1, floatNeg1);
        // Must run after the loop, so that wherever the loop produced an equal key, makeFloat
        // returns that same instance.
        float0 = (Float) normalizedValue(new Float(0));
        float1 = (Float) normalizedValue(new Float(1));
        float2 = (Float) normalizedValue(new Float(2));
        float3 = (Float) normalizedValue(new Float(3));
        float4 = (Float) normalizedValue(new Float(4));
        float5 = (Float) normalizedValue(new Float(5));
	}

	/**
	 * add a range of characters to the cache map (and
	 * later used when checking things in normalizedValue)
	 */
	private static void addStringRange(char fromChar, char toChar) {
		char[] basechars = new char[1];
		// Increments the char in place; each pass builds a one-character String, e.g. 'a'..'z'
		// adds 26 entries.
		for(basechars[0] = fromChar; basechars[0] <= toChar; basechars[0]++) {
			String cacheString = new String(basechars);
			cachemap.put(cacheString, cacheString);
		}
	}

	/**
	 * Field initializers run in text order before the static block at the end, so both maps exist
	 * when init() fills them. The 50000 is only a capacity hint.
	 */
	protected static Map cachemap = new ConcurrentHashMap(50000);
	protected static ConcurrentIntHashMap<Integer> intCacheMap = new ConcurrentIntHashMap(50000);
    private static final int MIN_CACHED_SMALLINT = -1;
	private static final int MAX_CACHED_SMALLINT = 500;

    private static Integer cachedIntegers[];
	protected static final String BASICOBJ_INT = "BasicObj: CachedInt";
	protected static final String BASICOBJ_MISSEDINT = "BasicObj: MissedInt";
	protected static final String BASICOBJ_NEWINT = "BasicObj: NewInt";
	private static Float floatNeg3;
	private static Float floatNeg2;
	private static Float floatNeg1;
	private static Float float0;
	private static Float float1;
	private static Float float2;
	private static Float float3;
	private static Float float4;
	private static Float float5;

	static { BasicObjectCache.init(); }
}
