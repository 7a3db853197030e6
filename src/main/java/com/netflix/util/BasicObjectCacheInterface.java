/*
 * Contract that BasicObjectCacheWrapper hands each value or int to, returning the object to use
 * instead.
 */
package com.netflix.util;

public interface BasicObjectCacheInterface {

  public Object getNormalizedValue(Object val);
  public Integer getNormalizedInteger(int val);

}
