/*
 * Supplies the int bit pattern that BitFlags tests, sets and clears.
 */
package com.netflix.util;

public interface BitMask {

  public int getMask();

}
