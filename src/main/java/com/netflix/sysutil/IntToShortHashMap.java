/*
 * IntHashMap with Short values that serializes each entry as an int key followed by a two-byte
 * short value. writeMapEntries walks every bucket chain from the last table slot down;
 * readMapEntries reads the given number of pairs back in that layout and puts them.
 */
package com.netflix.sysutil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class IntToShortHashMap extends IntHashMap<Short> {

  private static final long serialVersionUID = 1L;

  public IntToShortHashMap() {
    super();
  }

  public IntToShortHashMap(int initialCapacity) {
    super(initialCapacity);
  }

  public IntToShortHashMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  public IntToShortHashMap(Map<? extends Integer, ?  extends Short> t)
  {
    super(t);
  }

  protected void writeMapEntries(ObjectOutputStream s) throws IOException {
    for (int index = table.length-1; index >= 0; index--) {
      for (IntHashMap.Entry<Short > entry = table[index]; entry != null; entry = entry.next) {
        s.writeInt(entry.key);
        // Unboxing the value means a null value throws NullPointerException here.
        s.writeShort(entry.value);
      }
    }
  }

  protected void readMapEntries(ObjectInputStream s, int size) throws IOException, ClassNotFoundException {
    // Reads exactly size pairs, so size must match the number of pairs written.
    for (int i = 0; i < size; i++) {
      int key = s.readInt();
      Short value = new Short(s.readShort());
      this.put(key, value);
    }
  }
}
