/*
 * Tests batchers made by BatcherFactory, which reads its settings from system properties of the
 * form batcher.<name>.<group>.<setting>. The first test sends seven items with a batch limit of
 * three. It checks that no batch exceeds three and that stop hands on all seven items. It also
 * checks that the factory keeps one batcher per name until that batcher is removed, and that a
 * stopped batcher refuses work. The second test blocks the processor on a latch until the batcher
 * reports itself full, then checks that async work is refused while processSync still runs on the
 * calling thread.
 */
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
        // Synchronized because process runs on the batcher's threads while the test reads the list
        // on its own thread.
        final List<List<Integer>> batches = Collections.synchronizedList(new ArrayList<List<Integer>>());
        MessageBatcher batcher = BatcherFactory.createBatcher("test.batch", new MessageProcessor<Integer>() {
            public void process(List<Integer> objects) {
                // The batch is copied, so the record does not depend on what happens to the passed
                // list after process returns.
                batches.add(new ArrayList<Integer>(objects));
            }
        });
        // A second create with the same name returns the existing batcher and ignores the null
        // processor.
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
        // Sorted so that only membership is checked, not the order in which batches were
        // processed.
        Collections.sort(all);
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6), all);
        assertEquals(false, batcher.process(7));
    }

    @Test
    public void aFullQueueDropsAsyncWorkAndTellsCallersToSendThemselves() throws Exception {
        System.setProperty("batcher.test.full.queue.maxMessages", "1");
        System.setProperty("batcher.test.full.batch.maxMessages", "1");
        // Keeps the processor thread inside process until the latch is released, so that later
        // batches back up behind it.
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
        MessageBatcher batcher = BatcherFactory.createBatcher("test.full", new MessageProcessor<Integer>() {
            public void process(List<Integer> objects) {
                threads.add(Thread.currentThread().getName() + ":" + objects);
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            // one batch in the (single) processor, one in its hand-off slot, one queued: then full
            long deadline = System.currentTimeMillis() + 5000;
            int accepted = 0;
            // Keeps offering items until the queue reports full or 5 s pass, counting only
            // accepted items; the sleep gives the batcher time to move batches along.
            while (!batcher.isBlocking() && System.currentTimeMillis() < deadline) {
                if (batcher.process(accepted)) {
                    accepted++;
                }
                Thread.sleep(20);
            }
            assertTrue(batcher.isBlocking());
            assertEquals(false, batcher.process(99));
            // Released before processSync because that call runs the same processor on this
            // thread, which would otherwise wait on the latch forever.
            release.countDown();
            batcher.processSync(100);
            assertTrue(threads.toString(), threads.contains(Thread.currentThread().getName() + ":[100]"));
        } finally {
            // A second countDown so that a failed assertion still frees the processor thread
            // before stop.
            release.countDown();
            batcher.stop();
            BatcherFactory.removeBatcher("test.full");
        }
    }
}
