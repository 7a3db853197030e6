package com.netflix.logging.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MessageBatcherTest {

    @Test
    public void handsOnBatchesOfAtMostMaxMessagesAndDrainsOnStop() throws Exception {
        System.setProperty("batcher.test.batch.batch.maxMessages", "3");
        System.setProperty("batcher.test.batch.batch.maxDelay", "5");
        final List<List<Integer>> batches = Collections.synchronizedList(new ArrayList<List<Integer>>());
        MessageBatcher batcher = BatcherFactory.createBatcher("test.batch", new MessageProcessor<Integer>() {
            public void process(List<Integer> objects) {
                batches.add(new ArrayList<Integer>(objects));
            }
        });
        assertSame(batcher, BatcherFactory.createBatcher("test.batch", null));
        for (int i = 0; i < 7; i++) {
            assertTrue(batcher.process(i));
        }
        batcher.stop();
        BatcherFactory.removeBatcher("test.batch");
        assertNull(BatcherFactory.getBatcher("test.batch"));

        List<Integer> all = new ArrayList<Integer>();
        for (List<Integer> b : batches) {
            assertTrue(b.size() <= 3);
            all.addAll(b);
        }
        Collections.sort(all);
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6), all);
        assertEquals(false, batcher.process(7));
    }
}
