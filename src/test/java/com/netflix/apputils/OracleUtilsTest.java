/*
 * Checks that translate maps each character of the second string to the character at the same
 * position in the third, leaving all other characters alone.
 */
package com.netflix.apputils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OracleUtilsTest {

    @Test
    public void translateLeavesCharactersNotToReplaceUnchanged() {
        assertEquals("x-y c", OracleUtils.translate("a-b c", "ab", "xy"));
        assertEquals("abc", OracleUtils.translate("abc", "", ""));
    }
}
