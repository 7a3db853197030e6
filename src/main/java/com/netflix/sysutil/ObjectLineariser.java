/*
 * Converts objects to and from Java serialization byte arrays with in-memory streams. The two
 * methods are inverses, and a null input gives null in either direction.
 */
package com.netflix.sysutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utility class for serialising an within memory object into a byte stream
 * and visa-versa. 
 */
public class ObjectLineariser {
 
  public static byte[] objectToByteArray(Object o) throws IOException {
    byte[] array = null;
    if (o != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(b);
      oos.writeObject(o);
      // ObjectOutputStream buffers its output, so flushing before toByteArray ensures every
      // written byte is in the array.
      oos.flush();
      array = b.toByteArray();
      oos.close();
    }
    return array;
  }

  /**
   * readObject throws ClassNotFoundException when the serialized class cannot be loaded, and
   * IOException for a malformed stream.
   */
  public static Object byteArrayToObject(byte[] b) throws 
  ClassNotFoundException, IOException 
  {
    Object o = null;
    if (b != null) {
      ByteArrayInputStream bs = new ByteArrayInputStream(b);
      ObjectInputStream os = new ObjectInputStream(bs);
      o = os.readObject();
      os.close();
      bs.close();
    }
    return o;
  }
}
