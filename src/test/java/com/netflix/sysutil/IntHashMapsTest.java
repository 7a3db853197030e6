/*
 * Checks the int-keyed hash maps as they grow, take parallel puts, reject null values and survive
 * serialization. It also checks that ObjectStore hands out one shared Integer per value and one
 * store per name. roundTrip runs each serialization through memory.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import com.netflix.sysutil.storage.ObjectStore;

public class IntHashMapsTest {

    /**
     * Writes the object to a byte array and reads back a new copy. The cast is unchecked, so the
     * caller's type must match what was written.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T map) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        out.close();
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void intMapsGrowAndSurviveSerialization() throws Exception {
        // The map starts from a constructor argument of 2, so 1000 puts make it grow.
        IntToIntHashMap ints = new IntToIntHashMap(2);
        IntToShortHashMap shorts = new IntToShortHashMap();
        for (int i = -500; i < 500; i++) {
            // Keys run over multiples of 7 from -3500 to 3493, and each holds its own i.
            ints.put(i * 7, i);
            shorts.put(i, (short) (i * 2));
        }
        // -21 is -3 times 7, so put returns the old value -3. Replacing a key leaves the size at
        // 1000.
        assertEquals(Integer.valueOf(-3), ints.put(-21, 42));
        assertEquals(1000, ints.size());
        ints = roundTrip(ints);
        shorts = roundTrip(shorts);
        assertEquals(1000, ints.size());
        assertEquals(Integer.valueOf(42), ints.get(-21));
        assertEquals(Integer.valueOf(499), ints.get(499 * 7));
        // 1 is not a multiple of 7, so no value was stored for it.
        assertNull(ints.get(1));
        // Key -499 was stored with -499 times 2, which is -998.
        assertEquals(Short.valueOf((short) -998), shorts.get(-499));
    }

    @Test
    public void concurrentIntMapsTakeParallelPutsAndSurviveSerialization() throws Exception {
        // Four tasks put 5000 keys each, from bases 0, 10000, 20000 and 30000. The ranges never
        // overlap, so the total is 20000.
        final ConcurrentIntToIntHashMap map = new ConcurrentIntToIntHashMap(4);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> done = new ArrayList<Future<?>>();
        for (int t = 0; t < 4; t++) {
            final int base = t * 10000;
            done.add(pool.submit(new Callable<Void>() {
                public Void call() {
                    for (int i = 0; i < 5000; i++) {
                        map.put(base + i, i);
                    }
                    return null;
                }
            }));
        }
        // get waits for each task and rethrows any failure from its puts.
        for (Future<?> f : done) {
            f.get();
        }
        pool.shutdown();
        assertEquals(20000, map.size());
        ConcurrentIntToIntHashMap back = roundTrip(map);
        assertEquals(20000, back.size());
        // 34999 is base 30000 plus 4999. 5000 falls in the gap between 4999 and 10000, so it maps
        // to nothing.
        assertEquals(Integer.valueOf(4999), back.get(34999));
        assertNull(back.get(5000));

        ConcurrentIntToShortHashMap shorts = new ConcurrentIntToShortHashMap();
        shorts.put(7, (short) 3);
        assertEquals(Short.valueOf((short) 3), roundTrip(shorts).get(7));
        try {
            // The concurrent short map refuses a null value with NullPointerException.
            shorts.put(8, null);
            fail("null values are not allowed");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void objectStoreHandsOutOneIntegerPerValue() throws Exception {
        // The store is looked up by name, and a second lookup with the same name must return the
        // same instance.
        ObjectStore store = ObjectStore.getSpecificStore("ints-test");
        Integer first = store.getInteger(123456);
        // Asking twice for one value gives back the identical Integer object.
        assertSame(first, store.getInteger(123456));
        assertSame(store, ObjectStore.getSpecificStore("ints-test"));
        assertEquals("ints-test, 1, 1, 1", store.toString());
    }
}
