/*
 * Runs a FileIterator over an in-memory reader and an ArrayIterator over a two-element array to
 * their ends, checking what each yields and how each refuses further use.
 */
package com.netflix.apputils.iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IteratorsTest {

    @Test
    public void fileAndArrayIteratorsYieldEachElementThenStop() throws Exception {
        FileIterator lines = new FileIterator(new StringReader(" one \n\ntwo"));
        List<String> seen = new ArrayList<String>();
        while (lines.hasNext()) {
            seen.add(lines.next());
        }
        // The expected list shows that lines come back trimmed of surrounding spaces and that a
        // blank line is kept as an empty string.
        assertEquals(Arrays.asList("one", "", "two"), seen);
        try {
            lines.next();
            fail("past the end");
        } catch (NoSuchElementException expected) {
        }

        ArrayIterator<String> items = new ArrayIterator<String>(new String[] {"a", "b"});
        assertEquals("a", items.next());
        assertEquals("b", items.next());
        assertFalse(items.hasNext());
        try {
            items.remove();
            fail("no removal");
        } catch (UnsupportedOperationException expected) {
        }
        // A null array is treated as empty, so hasNext is simply false.
        assertFalse(new ArrayIterator<String>(null).hasNext());
    }
}
