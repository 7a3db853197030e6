/*
 * Writes a CircularList with two items through Java serialization and reads it back. The copy must
 * keep the size and the circular iteration order.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CircularListTest {

    @Test
    public void aListWithItemsSerializes() throws Exception {
        CircularList l = new CircularList();
        l.insert("a");
        l.insert("b");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(l);
        out.close();
        CircularList copy = (CircularList) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, copy.size());
        // Iteration starts at the last item inserted and goes back toward the first. After "a" it
        // wraps round to "b" again.
        CircularIterator i = copy.iterator();
        assertEquals("b", i.next());
        assertEquals("a", i.next());
        assertEquals("b", i.next());
    }
}
