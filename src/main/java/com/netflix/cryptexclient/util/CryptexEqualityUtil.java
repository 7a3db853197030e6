/*
 * Compares byte arrays, or strings as their UTF-8 bytes, with MessageDigest.isEqual, whose running
 * time does not depend on where the contents differ.
 */
package com.netflix.cryptexclient.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Compares MAC values in time that doesn't depend on where they differ.
 */
public class CryptexEqualityUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static boolean equals(byte[] a, byte[] b) {
        // Two nulls are equal, and a null is unequal to any non-null value.
        if (a == null || b == null) {
            return a == b;
        }
        return MessageDigest.isEqual(a, b);
    }

    public static boolean equals(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return MessageDigest.isEqual(a.getBytes(UTF8), b.getBytes(UTF8));
    }
}
