/*
 * Static helper for left-padding numbers with zeros; the private constructor stops instances.
 */
package com.netflix.sysutil;

public class StringUtils {
    public static final int    MIN_PADDING = 0;
    public static final int    MAX_PADDING = 10;

    private StringUtils() {
    }

    /**
     * Uses the absolute value and clamps padding to 0..10; zeroPad(7, 3) gives "007", and numbers
     * wider than padding come back unpadded.
     */
    public static String zeroPad(int n, int padding) {
        n = Math.abs(n);
        padding = (padding > MAX_PADDING ? MAX_PADDING : padding);
        padding = (padding < MIN_PADDING ? MIN_PADDING : padding);
        int numDigits = Integer.toString(n).length();
        if (numDigits > padding) {
            return "" + n;
        }
        return "00000000000000000000".substring(0,padding - numDigits) + n;
    }



}
