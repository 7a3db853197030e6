/*
 * IntHashMap with Integer values that writes and reads its entries as raw int pairs during Java
 * serialization. writeMapEntries walks every bucket chain from the last table slot to the first
 * and writes key then value; readMapEntries reads the given number of pairs back in the same
 * layout and puts each one.
 */
package com.netflix.sysutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class IntToIntHashMap extends IntHashMap<Integer> {

  private static final long serialVersionUID = 1L;

  public IntToIntHashMap() {
    super();
  }

  public IntToIntHashMap(int initialCapacity) {
    super(initialCapacity);
  }

  public IntToIntHashMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  public IntToIntHashMap(Map<? extends Integer, ? extends Integer> map) {
    super(map);
  }

  protected void writeMapEntries(ObjectOutputStream s) throws IOException {
    for (int index = table.length-1; index >= 0; index--) {
      for (IntHashMap.Entry<Integer> entry = table[index]; entry != null; entry = entry.next) {
        // Unboxing the value means a null value throws NullPointerException here.
        s.writeInt(entry.key);
        s.writeInt(entry.value);
      }
    }
  }

  protected void readMapEntries(ObjectInputStream s, int size) throws IOException, ClassNotFoundException {
    // Reads exactly size pairs, so size must match the number of pairs written.
    for (int i = 0; i < size; i++) {
      int key = s.readInt();
      Integer value = new Integer(s.readInt());
      this.put(key, value);
    }
  }
}
