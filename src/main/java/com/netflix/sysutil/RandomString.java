/*
 * Produces random strings of uppercase hexadecimal digits. Each call builds a fresh Random seeded
 * by seed(), which advances a shared CRC32 that starts from the low 32 bits of the clock. randstr
 * first fills the remainder of the length modulo 16 through a falling-through switch, then fills
 * whole blocks of 16 in an unrolled loop.
 */
package com.netflix.sysutil;

import java.util.Random;
import java.util.zip.CRC32;

public class RandomString {

  private static final char [] LUT = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };
  /**
   * Matches the table length and the unrolled block size of 16.
   */
  private static final int RAND_LIMIT = 16;

  private RandomString() { /* do nothing, static class */ }

  private static CRC32 __crc;
  static {
    __crc = new CRC32();
    __crc.update((int) System.currentTimeMillis());
  }

  /**
   * Previous checksum, mixed into each new seed.
   */
  private static long __lastcrc = __crc.getValue();

  /**
   * A negative length throws IllegalArgumentException; zero gives an empty string. Example: sz =
   * 37 gives 37 % 16 = 5, so cases 5 down to 1 fill five characters, then 37 >> 4 = 2 blocks add
   * 32, for 37 in all.
   */
  public static String randstr(int sz) {

    if (sz < 0) {
      throw new IllegalArgumentException();
    }

    Random  r = new Random(RandomString.seed());
    char[]  c = new char[sz];
    int i = 0;

    switch(sz % RAND_LIMIT) {
    case 15: c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 14: c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 13: c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 12: c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 11: c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 10: c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 9:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 8:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 7:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 6:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 5:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 4:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 3:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 2:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    case 1:  c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    default:
      break;
    }

    for (int j = 0; j < (sz >> 4); j++) {
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
      c[i++] = LUT[r.nextInt(RAND_LIMIT)];
    }

    return new String(c);
  }

  /**
   * Synchronized because it reads and updates the shared checksum state. When the new checksum is
   * even the seed is old XOR new; when odd the old value is shifted 32 bits left first, moving it
   * into the high half of the long.
   */
  private static synchronized long seed() {
    long crc = RandomString.__crc.getValue();
    RandomString.__crc.update((int) (crc ^ RandomString.__lastcrc));
    RandomString.__lastcrc = RandomString.__crc.getValue();

    long retval;
    if ((RandomString.__lastcrc % 2) == 0) {
      retval = crc ^ RandomString.__lastcrc;
    } else {
      retval = ((crc << 32) ^ RandomString.__lastcrc);
    }

    return retval;
  }
  
  /**
   * Prints one string for each length from 0 to 128.
   */
  public static void main(String [] args) {
    for (int i = 0; i < 129; i++) {
      System.out.println("" + i + ": " + RandomString.randstr(i));
    }
  }
}
