/*
 * setClass with a class name that cannot be found must throw IllegalArgumentException. Any other
 * exception, or none, fails the test.
 */
package com.netflix.sysutil;

import static org.junit.Assert.fail;

import org.junit.Test;

public class ClassInfoTest {

    @Test
    public void anUnknownClassNameIsReportedToTheCaller() {
        try {
            new ClassInfo().setClass("com.netflix.sysutil.NoSuchClass");
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }
}
