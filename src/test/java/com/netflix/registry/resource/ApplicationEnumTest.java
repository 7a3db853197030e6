/*
 * Checks that toEnum finds a constant by its name in any letter case, and throws
 * IllegalArgumentException for null, empty and unknown names.
 */
package com.netflix.registry.resource;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ApplicationEnumTest {

    @Test
    public void namesAreLookedUpIgnoringCase() {
        ApplicationEnum first = ApplicationEnum.values()[0];
        // Lower-casing the first constant's name still returns that same constant.
        assertSame(first, ApplicationEnum.toEnum(first.name().toLowerCase()));
        for (String unknown : new String[] {null, "", "no-such-app"}) {
            try {
                ApplicationEnum.toEnum(unknown);
                fail(unknown);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
