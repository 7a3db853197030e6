/*
 * Stand-in for the crypto library's PKCS#5 padding helper, as used by its caller (the cipher
 * service that pads itself and runs the cipher without padding).
 */
package com.netflix.crypto.common.util;

import java.util.Arrays;

public class PKCS5PadUtil {

    public static byte[] pad(byte[] data, int blockSize) {
        int n = blockSize - data.length % blockSize;
        byte[] out = Arrays.copyOf(data, data.length + n);
        Arrays.fill(out, data.length, out.length, (byte) n);
        return out;
    }

    public static byte[] unpad(byte[] data) {
        if (data.length == 0) {
            throw new IllegalArgumentException("No padding in empty data");
        }
        int n = data[data.length - 1] & 0xFF;
        if (n == 0 || n > data.length) {
            throw new IllegalArgumentException("Bad PKCS5 padding");
        }
        for (int i = data.length - n; i < data.length; i++) {
            if ((data[i] & 0xFF) != n) {
                throw new IllegalArgumentException("Bad PKCS5 padding");
            }
        }
        return Arrays.copyOf(data, data.length - n);
    }
}
