/*
 * Implements AES key wrap in the indexed form of RFC 3394 and 5649: wrap pads the key through the
 * KeyWrapStrategy, splits it into half-block semiblocks and runs six passes, each encrypting the
 * integrity register A together with one semiblock. unwrap runs the same passes backwards with
 * decryption, then lets the strategy check and strip the initial value and padding. Each call
 * fetches and initialises its own Cipher from the ICryptoConfiguration, so the wrapper keeps no
 * state between calls.
 */
package com.netflix.cryptexclient.keywrap;

import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import org.apache.commons.lang.ArrayUtils;

/**
 * Class to accomplish AES KeyWrap per RFCs: 3394 and 5649
 */
public class GenericKeyWrapper {
  private final KeyWrapStrategy keyWrapStrategy;
  private final ICryptoConfiguration cipherDelegate;

  public GenericKeyWrapper(KeyWrapStrategy keyWrapPaddingStrategy, ICryptoConfiguration cipherDelegate) {
    this.keyWrapStrategy = keyWrapPaddingStrategy;
    this.cipherDelegate = cipherDelegate;
  }

  /**
   * Wraps the plaintext key with the wrapping key, padding it per the configured key wrap strategy.
   */
  public byte[] wrap(SecretKey wrappingKey, byte[] plaintextKey) {
    final Cipher localCipher = cipherDelegate.getCipher(keyWrapStrategy.getAlgorithm());
    try {
      localCipher.init(Cipher.ENCRYPT_MODE, wrappingKey);
    } catch (InvalidKeyException e) {
      throw new GeneralCryptexException(e);
    }

    // Semiblocks are half the cipher block; with a 16-byte AES block that is 8 bytes, which also
    // sets the width of A and of each counter.
    final int wrappingBlockSize = localCipher.getBlockSize() / 2;

    final byte[] paddedPlaintext = keyWrapStrategy.pad(plaintextKey);

    // Computed from the original key length, not the padded length.
    final byte[] aiv = keyWrapStrategy.getAIV(plaintextKey.length);

    /* 1) Initialize variables
     * A is wrapped entry replacing the "C" vector in the original description (where R is C[0..c])
     * B is transient set of values in the set "C"
     * T is counter
     * n is cardinality of R
     */
    GenericKeyWrappableBlock A = GenericKeyWrappableBlock.fromByteArray(aiv);
    // fromByteArray rejects any length that is not a multiple of wrappingBlockSize, so pad must
    // return whole semiblocks.
    final GenericKeyWrappableBlock[] P = GenericKeyWrappableBlock.fromByteArray(paddedPlaintext, wrappingBlockSize);
    final GenericKeyWrappableBlock[] R = new GenericKeyWrappableBlock[P.length];

    //shortcut in which only a single 64-bit (8-byte) block is present.
    if (P.length == 1 && paddedPlaintext.length == 8 && keyWrapStrategy.equals(KeyWrapStrategy.RFC5649)) {
      // With RFC 5649 and a single 8-byte semiblock, the rounds are skipped and AIV||P is
      // encrypted once as one 16-byte block.
      try {
        return localCipher.doFinal(A.concatAsBytes(P[0]));
      } catch (IllegalBlockSizeException e) {
        throw new GeneralCryptexException(e);
      } catch (BadPaddingException e) {
        throw new GeneralCryptexException(e);
      }
    }

    int n = P.length;
    for (int i = 0; i < n; i++) {
      R[i] = P[i];
    }

    /*2) calculate intermediate values */
    for (int j = 0; j <= 5; j++) {
      for (int i = 0; i < n; i++) {
        final GenericKeyWrappableBlock[] B;

        byte[] bytes;
        {
          try {
            bytes = localCipher.doFinal(A.concatAsBytes(R[i]));
            B = GenericKeyWrappableBlock.fromByteArray(bytes, wrappingBlockSize);
          } catch (IllegalBlockSizeException e) {
            throw new GeneralCryptexException(e);
          } catch (BadPaddingException e) {
            throw new GeneralCryptexException(e);
          }
        }
        // The code reads exactly two halves, so the cipher must return one block for one block of
        // input.
        final GenericKeyWrappableBlock B_MSB = B[0];
        final GenericKeyWrappableBlock B_LSB = B[1];
        // t = n*j + i + 1, big-endian and left-padded to a semiblock; e.g. n = 3, j = 1, i = 0
        // gives 4, stored as 00 00 00 00 00 00 00 04. For n = 2, t runs 1 to 12 across the six
        // passes.
        final GenericKeyWrappableBlock T = GenericKeyWrappableBlock.fromInt((n * j) + (i + 1), wrappingBlockSize);

        A = B_MSB.xor(T);
        R[i] = B_LSB;
      }
    }

    /* 3) output results */
    return ArrayUtils.addAll(A.array(), GenericKeyWrappableBlock.flatten(R));
  }

  public byte[] unwrap(SecretKey wrappingKey, byte[] wrappedKey) {
    final Cipher localCipher = cipherDelegate.getCipher(keyWrapStrategy.getAlgorithm());
    try {
      localCipher.init(Cipher.DECRYPT_MODE, wrappingKey);
    } catch (InvalidKeyException e) {
      throw new GeneralCryptexException(e);
    }

    final int wrappingBlockSize = localCipher.getBlockSize() / 2;

    /* 1) initialize variables */
    final GenericKeyWrappableBlock[] C = GenericKeyWrappableBlock.fromByteArray(wrappedKey, wrappingBlockSize);
    // The first semiblock is the integrity register A; the rest are the wrapped key semiblocks.
    GenericKeyWrappableBlock A = C[0];
    final GenericKeyWrappableBlock[] R = Arrays.copyOfRange(C, 1, C.length);

    // Mirrors wrap's shortcut: one 16-byte RFC 5649 block is decrypted in a single step into A and
    // the key semiblock.
    if (C.length == 2 && wrappedKey.length == 16 && keyWrapStrategy.equals(KeyWrapStrategy.RFC5649)) {
      final GenericKeyWrappableBlock[] U;
      try {
        U = GenericKeyWrappableBlock.fromByteArray(localCipher.doFinal(wrappedKey), wrappingBlockSize);
      } catch (IllegalBlockSizeException e) {
        throw new GeneralCryptexException(e);
      } catch (BadPaddingException e) {
        throw new GeneralCryptexException(e);
      }
      A = U[0];
      R[0] = U[1];
    } else {
      final int n = R.length;

      /* 2) compute inverse keywrap */
      for (int j = 5; j >= 0; j--) {
        // Loops run backwards so t takes wrap's values in reverse (12 down to 1 for n = 2), and A
        // is XORed with t before decrypting, undoing wrap's encrypt-then-XOR.
        for (int i = n - 1; i >= 0; i--) {
          final GenericKeyWrappableBlock T = GenericKeyWrappableBlock.fromInt((n * j) + (i + 1), wrappingBlockSize);
          final GenericKeyWrappableBlock[] B;
          try {
            B = GenericKeyWrappableBlock.fromByteArray(localCipher.doFinal(A.xor(T).concatAsBytes(R[i])), wrappingBlockSize);
          } catch (IllegalBlockSizeException e) {
            throw new GeneralCryptexException(e);
          } catch (BadPaddingException e) {
            throw new GeneralCryptexException(e);
          }
          A = B[0];
          R[i] = B[1];
        }
      }
    }

    /* 3) output results */
    final byte[] aiv = A.array();
    final byte[] paddedPlaintext = GenericKeyWrappableBlock.flatten(R);

    // No bytes are returned unless the strategy accepts the recovered AIV and padding; on
    // rejection the error names only the strategy class.
    if (keyWrapStrategy.isPaddedCorrectly(aiv, paddedPlaintext)) {
      return keyWrapStrategy.unpad(aiv, paddedPlaintext);
    } else {
      throw new GeneralCryptexException("unwrapping failed padding check per: " + keyWrapStrategy.getClass().getName());
    }
  }
}
