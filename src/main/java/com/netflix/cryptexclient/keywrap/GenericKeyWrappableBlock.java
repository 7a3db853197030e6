package com.netflix.cryptexclient.keywrap;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

/**
 * Class to abstract out element in a flatten array necessary to accomplish AES KeyWrap per the RFCs.
 */
public class GenericKeyWrappableBlock {
  public static final int INT_SIZE = 4;

  private final byte[] backstore;

  private GenericKeyWrappableBlock(byte[] backstore) {
    this.backstore = backstore;
  }

  public static GenericKeyWrappableBlock[] fromByteArray(byte[] flattened, int individualSize) {
    // The length must be an exact multiple of individualSize. For example, 24 bytes at size 8
    // gives three independent copies, and an empty array gives none.
    Preconditions.checkArgument(flattened.length % individualSize == 0, "flattened blocks must be multiple of individual sizes");
    final GenericKeyWrappableBlock[] array = new GenericKeyWrappableBlock[flattened.length / individualSize];
    for (int i = 0; i < array.length; i++) {
      array[i] = new GenericKeyWrappableBlock(Arrays.copyOfRange(flattened, i * individualSize, (i + 1) * individualSize));
    }
    return array;
  }

  public static GenericKeyWrappableBlock fromByteArray(byte[] backstore) {
    // The input is copied, so later changes to the caller's array do not reach the block.
    return new GenericKeyWrappableBlock(backstore.clone());
  }

  public static GenericKeyWrappableBlock fromInt(int value) {
    // This pads to Integer.SIZE, which is 32, so the block is 32 bytes long.
    return fromInt(value, Integer.SIZE);
  }

  /**
   * Left pad 0's to an int so it is aligned with a block-sized component of the in-process cipher text.
   */
  public static GenericKeyWrappableBlock fromInt(int value, int byteLength) {
    // Zero and negative values are rejected, and byteLength must be at least 4 to hold the int.
    Preconditions.checkArgument(value > 0, "only values [1,2^31-1] supported.");
    Preconditions.checkArgument(byteLength >= INT_SIZE, "only length values >= Integer.SIZE supported for int insertion "
        + "(Integer.SIZE == " + INT_SIZE + ")");

    // Leading zeros are followed by the int in big-endian order. For example, value 7 at length 8
    // gives 0000000000000007 in hex.
    return new GenericKeyWrappableBlock(ByteBuffer.allocate(byteLength).put(new byte[byteLength - INT_SIZE]).putInt(value).array());
  }

  /**
   * Performs xor function of the backing byte arrays.
   */
  public GenericKeyWrappableBlock xor(GenericKeyWrappableBlock arg) {
    final byte[] result = new byte[backstore.length];
    final byte[] mine = backstore;
    final byte[] other = arg.backstore;

    // Blocks of unequal length fail with IllegalArgumentException.
    Preconditions.checkArgument(mine.length == other.length, "blocks must have same inherent length");

    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) (mine[i] ^ other[i]);
    }

    return new GenericKeyWrappableBlock(result);
  }

  /**
   * Assumes all passed elements are of the same length.  Concatenate the individual blocks to a single byte-aligned array.
   */
  public static byte[] flatten(GenericKeyWrappableBlock[] arg) {
    // The buffer is sized from the first block. An empty array fails on arg[0], and a longer later
    // block overflows the buffer.
    final ByteBuffer bb = ByteBuffer.allocate(arg.length * arg[0].backstore.length);
    for (int i = 0; i < arg.length; i++) {
      bb.put(arg[i].backstore);
    }
    return bb.array();
  }

  public byte[] array() {
    // A copy is returned, so callers cannot alter the block.
    return backstore.clone();
  }

  public String asHex() {
    return Hex.encodeHexString(backstore);
  }

  public byte[] concatAsBytes(GenericKeyWrappableBlock arg) {
    return ArrayUtils.addAll(this.backstore, arg.backstore);
  }
}
