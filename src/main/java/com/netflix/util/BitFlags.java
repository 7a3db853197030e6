/*
 * Packs up to 32 boolean flags into one int, with each flag picked out by a BitMask's bit pattern;
 * get, set and clear test, OR in or mask out those bits. Equality and hash depend only on the
 * packed int, so the type parameter plays no part in them.
 */
package com.netflix.util;

public class BitFlags<T extends BitMask> {

  private int _flags = 0;
  
  public BitFlags() {
    this._flags = 0;
  }
  
  public BitFlags(int flags) {
    _flags = flags;
  }
  
  /**
   * True if any bit of the mask is set, not only when all are.
   */
  public boolean get(BitMask attr) {
    return ((_flags & attr.getMask()) != 0);
  }
  
  public void set(BitMask attr) {
    _flags |= attr.getMask();
  }
  
  public void clear(BitMask attr) {
    // XOR with all ones inverts the mask, so the AND keeps every bit except the mask's; e.g. flags
    // 0b1011 with mask 0b0010 gives 0b1001.
    _flags = _flags & ((0xFFFFFFFF)^(attr.getMask()));
  }
  
  public int asInt() {
    return _flags;
  }
  
  public void setFlags(int s) {
    _flags = s;
  }
  
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other == null) {
      return false;
    } else if (!(other instanceof BitFlags)) {
      return false;
    } else {
      return this._flags == ((BitFlags)other).asInt();
    }
  }
  
  public int hashCode() {
    return _flags;
  }
  
  public String toString() {
    final StringBuilder buf = new StringBuilder();
    buf.append(_flags)
       .append(" - BooleanAttributes[");
    boolean isFirst = true;
    // Lists all 32 bit positions; e.g. flags 5 gives "5 -
    // BooleanAttributes[0=true,1=false,2=true,...]".
    for (int i=0; i < 32; i++){
       if (isFirst) {
         isFirst = false;
       } else {
         buf.append(',');
       }
       buf.append(i).append('=').append((_flags & (1<<i))!=0);
    }
    buf.append("]");
    return buf.toString();
  }
  
}
