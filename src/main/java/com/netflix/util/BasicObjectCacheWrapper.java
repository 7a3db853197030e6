/*
 * Static hook that routes values through one registered cache; until one is registered, or after
 * registering null, each call returns its input unchanged, with ints autoboxed.
 */
package com.netflix.util;

public class BasicObjectCacheWrapper {

  /**
   * Shared by every caller; a later registration replaces the earlier cache.
   */
  private static BasicObjectCacheInterface msCache = null;
  
  public static void registerBasicObjectCache(BasicObjectCacheInterface cache) {
    msCache = cache;
  }
  
  public static Object normalizedValue(Object key) {
    if (msCache == null) {
      return key;
    }
  
    return msCache.getNormalizedValue(key);
  }
  
  public static Integer normalizedInteger(int val) {
    if (msCache == null) {
      return val;
    }
    
    return msCache.getNormalizedInteger(val);
  }
  
  public static boolean isBOCRegistered() {
    return (msCache != null);
  }
}
