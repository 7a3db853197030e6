/*
 * Stand-in for the crypto library's common helpers (com.netflix.crypto.common.Util), as used by
 * its one caller: hex text of bytes for log messages.
 */
package com.netflix.crypto.common;

public class Util {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
