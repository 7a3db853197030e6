package com.netflix.sysutil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Klass provides utility methods for creating various Map instances.
 */
public class MapUtils {
  private MapUtils() { /* do nothing */ }

  /**
   * This is a dicey method, use at your own risk. This method returns
   * a new map constructed using the <i>union</i> operator on the elements of
   * the input Map objects.
   */
  public static Map union(Collection maps) {
    Map   m = new HashMap();

    if ((maps != null) && (maps.size() > 0)) {
      Object og[] = maps.toArray();
      if (og[0] instanceof Map) {
        m = MapUtils.union(Arrays.asList(og));
      }
    }

    return m;
  }

  /**
   * This is a dicey method, use at your own risk. This method returns
   * a new map constructed using the <i>union</i> operator on the elements of
   * the input Map objects.
   */
  public static Map union(List maps) {
    Map   m = new HashMap();

    if ((maps != null) && (maps.size() > 0)) {
      ListIterator i = maps.listIterator(maps.size());
      while( i.hasPrevious() ) {
        Object o = i.previous();
        if (o != null && o instanceof Map) {
          Map p = (Map) o;
          m.putAll(p);
        }
      }
    }

    return m;
  }

  /**
   * This is a dicey method, use at your own risk. This method returns
   * a new map constructed using the <i>union</i> operator on the elements of
   * the input Map objects.
   */
  public static Map union(Map [] maps) {
    Map   m = new HashMap();

    if ((maps != null) && (maps.length > 0)) {
      for (int i = (maps.length - 1); i >= 0; i--) {
        Object o = maps[i];
        if (o != null && o instanceof Map) {
          Map p = (Map) o;
          m.putAll(p);
        }
      }
    }

    return m;
  }
}
