/*
 * Checks a set of util types, leaning on sleeps and latches with multi-second limits wherever
 * timing matters. `MeasuredRate` is tested for its current and last windows, `MediaType` for its
 * parsing and formatting of comma-separated text, and `AESEncrypter` for decrypting hex produced
 * by a JDK AES cipher. Further tests cover the monitors `MonitoredThreadPoolExecutor` publishes,
 * growth of `NFExecutorPool` to its maximum threads, and `ArraySet` order and uniqueness across
 * streams, sublists and backward iteration. The rest cover `BitFlags` on bit 31, `BlockingFuture`
 * with the largest timeout, an `NFFutureSet` join that crosses a clock second, and
 * `BatchProcessorCompat` holding a job while paused.
 */
package com.netflix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.netflix.type.MediaType;
import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.monitor.CompositeMonitor;
import com.netflix.servo.monitor.Monitor;
import com.netflix.util.concurrent.BlockingFuture;
import com.netflix.util.concurrent.MonitoredThreadPoolExecutor;
import com.netflix.util.concurrent.NFExecutorPool;
import com.netflix.util.concurrent.NFFuture;
import com.netflix.util.concurrent.NFFutureSet;
import com.netflix.util.concurrent.batch.BatchProcessorCompat;
import com.netflix.util.concurrent.batch.Batchable;

public class UtilTypesTest {

    @Test
    public void measuredRateCountsTheCurrentAndTheLastWindow() throws Exception {
        // Uses a 300 ms window: `getCurrentCount` counts the running window and `getCount` the
        // last finished one.
        MeasuredRate rate = new MeasuredRate(300);
        rate.increment();
        rate.increment();
        rate.increment();
        assertEquals(3, rate.getCurrentCount());
        // No window has finished yet, so the last count is 0.
        assertEquals(0, rate.getCount());
        // 350 ms crosses one window boundary, so the three increments become the last count and
        // the new increment starts the current one.
        Thread.sleep(350);
        rate.increment();
        assertEquals(3, rate.getCount());
        assertEquals(1, rate.getCurrentCount());
        // Two windows later the last one saw nothing.
        Thread.sleep(650);
        assertEquals(0, rate.getCount());
        assertEquals(0, rate.getCurrentCount());
    }

    @Test
    public void mediaTypesGoThroughCommaSeparatedText() {
        // Spaces and empty items are skipped, and the result is a set, so the order in the text
        // does not matter.
        assertEquals(EnumSet.of(MediaType.DD, MediaType.BR), MediaType.parseMediaTypes(" BR, DD ,,"));
        // The list form keeps the order of the text.
        assertEquals(Arrays.asList(MediaType.ED, MediaType.DD), MediaType.parseMediaTypeList("ED,DD"));
        assertTrue(MediaType.parseMediaTypes("").isEmpty());
        // Items are joined with commas and no spaces.
        assertEquals("DD,BR", MediaType.formatMediaTypes(EnumSet.of(MediaType.BR, MediaType.DD)));
    }

    @Test
    public void aesEncrypterDecryptsHexCipherText() throws Exception {
        String hexKey = "000102030405060708090a0b0c0d0e0f";
        SecretKeySpec key = new SecretKeySpec(AESEncrypter.hexStringToByteArray(hexKey), "AES");
        // `Cipher` "AES" uses the provider's default mode and padding, which `decrypt` has to
        // undo.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal("truststore-secret".getBytes("UTF-8"))) {
            // Each byte is masked to 0-255 and written as two uppercase hex digits, the text form
            // that `decrypt` takes.
            hex.append(String.format("%02X", b & 0xff));
        }
        assertEquals("truststore-secret", new AESEncrypter(key).decrypt(hex.toString()));
        // Hex parsing accepts either case: "0aFF" gives 0x0a and 0xff.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, AESEncrypter.hexStringToByteArray("0aFF"));
        try {
            // A single byte is not a full 16-byte AES block, so decryption cannot succeed; any
            // `RuntimeException` passes.
            new AESEncrypter(key).decrypt("00");
            fail("not a cipher text");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void monitoredExecutorPublishesThePoolsLoad() throws Exception {
        // One core thread, at most one thread and an unbounded queue, so the three tasks run one
        // after another.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        MonitoredThreadPoolExecutor executor = new MonitoredThreadPoolExecutor("test-pool", tpe);
        final CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            executor.execute(done::countDown);
        }
        // Tasks count down before the pool records them as complete, so the pool is shut down and
        // awaited before its completed count is final.
        done.await(5, TimeUnit.SECONDS);
        tpe.shutdown();
        tpe.awaitTermination(5, TimeUnit.SECONDS);
        Map<String, Object> values = new HashMap<String, Object>();
        // The pool's monitor is found by its name, and its sub-monitors' values are collected by
        // their names.
        for (Monitor<?> m : DefaultMonitorRegistry.getInstance().getRegisteredMonitors()) {
            if (m.getConfig().getName().equals("test-pool")) {
                for (Monitor<?> part : ((CompositeMonitor<?>) m).getMonitors()) {
                    values.put(part.getConfig().getName(), part.getValue());
                }
            }
        }
        // All three tasks completed and the queue drained.
        assertEquals(3L, ((Number) values.get("completedTaskCount")).longValue());
        assertEquals(0, ((Number) values.get("queueSize")).intValue());
    }

    @Test
    public void executorPoolRunsUpToItsMaximumThreadsBeforeQueueing() throws Exception {
        // Core size 1 and maximum size 3.
        NFExecutorPool pool = new NFExecutorPool("grow", 1, 3, true);
        final CountDownLatch allRunning = new CountDownLatch(3);
        final CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            pool.execute(() -> {
                allRunning.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            });
        }
        // Each task blocks on release, so all three reach the latch only if the pool started three
        // threads instead of queueing two behind the first.
        assertTrue(allRunning.await(5, TimeUnit.SECONDS));
        // Released before shutdown so the blocked threads can finish.
        release.countDown();
        pool.shutdown();
    }

    @Test
    public void listSetsStreamInInsertionOrderWithoutDuplicates() {
        // The second "b" is dropped, keeping the order of first insertion.
        ArraySet<String> set = new ArraySet<String>(Arrays.asList("b", "a", "b", "c"));
        List<String> streamed = set.stream().collect(Collectors.toList());
        assertEquals(new ArrayList<String>(Arrays.asList("b", "a", "c")), streamed);
    }

    @Test
    public void listSetViewsLeaveNoDuplicateInTheParent() {
        ArraySet<String> set = new ArraySet<String>(Arrays.asList("a", "b", "c", "d"));
        // The view covers c and d, at indexes 2 and 3 of the parent.
        List<String> view = set.subList(2, 4);
        // "a" is already in the parent, so inserting it through the view changes nothing, as the
        // final equality shows.
        view.add(0, "a");
        // "b" lies outside the view, so remove finds nothing and returns false.
        assertFalse(view.remove("b"));
        try {
            // Setting the view's first element to "b", already in the parent, throws rather than
            // creating a duplicate.
            view.set(0, "b");
            fail("b is in the set");
        } catch (IllegalArgumentException expected) {
        }
        // None of the three view operations changed the parent.
        assertEquals(Arrays.asList("a", "b", "c", "d"), set);
        assertTrue(set.contains("b"));
    }

    @Test
    public void listSetIteratesBackwardFromTheEnd() {
        ArraySet<String> set = new ArraySet<String>(Arrays.asList("a", "b", "c"));
        List<String> seen = new ArrayList<String>();
        // `listIterator(size)` starts after the last element, so previous walks c, b, a.
        for (ListIterator<String> it = set.listIterator(set.size()); it.hasPrevious();) {
            seen.add(it.previous());
        }
        assertEquals(Arrays.asList("c", "b", "a"), seen);
    }

    @Test
    public void bitFlagsReportTheHighestBit() {
        BitMask top = new BitMask() {
            public int getMask() {
                // Bit 31 is the sign bit of an int, so this mask is negative.
                return 1 << 31;
            }
        };
        BitFlags<BitMask> flags = new BitFlags<BitMask>();
        flags.set(top);
        assertTrue(flags.get(top));
        // `toString` lists bits by number; bit 31 comes last and must show as set.
        assertTrue(flags.toString(), flags.toString().endsWith(",31=true]"));
    }

    @Test
    public void blockingFutureWaitsOutAnOpenEndedTimeout() throws Exception {
        // `get` must return the value passed to set, not the one given to the constructor.
        final BlockingFuture<String> future = new BlockingFuture<String>("value", null);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                future.set("set");
            }
        }.start();
        // The timeout is the largest long, and adding it to the current time would overflow; get
        // must still wait about 100 ms for set.
        assertEquals("set", future.get(Long.MAX_VALUE, TimeUnit.MILLISECONDS));
    }

    @Test
    public void futureSetJoinGivesTheWholeTimeoutInSeconds() throws Exception {
        // Two threads let both half-second tasks run side by side within the one-second timeout.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            NFFutureSet set = new NFFutureSet();
            for (int i = 0; i < 2; i++) {
                set.add(new NFFuture<String>("half-second-" + i, pool, new Callable<String>() {
                    public String call() throws Exception {
                        Thread.sleep(500);
                        return "done";
                    }
                }));
            }
            // Starts at .6 of a clock second, so the work ends within the one-second timeout but in
            // the next clock second.
            Thread.sleep((1600 - System.currentTimeMillis() % 1000) % 1000);
            // The sleep above waits (1600 - 200) % 1000 = 400 ms at 200 ms into a second, and 700
            // ms at 900 ms into a second; either way start runs 600 ms into a second.
            set.start();
            // The test passes only if join returns without throwing.
            set.join(1, TimeUnit.SECONDS);
        } finally {
            // `shutdownNow` interrupts any task still running if join fails.
            pool.shutdownNow();
        }
    }

    @Test
    public void batchProcessorRunsJobsHeldWhilePausedOnResume() throws Exception {
        final AtomicInteger emptyPasses = new AtomicInteger();
        final CountDownLatch ran = new CountDownLatch(1);
        // An anonymous subclass initialised with `init(1)` whose runner counts null jobs as empty
        // passes instead of running them.
        BatchProcessorCompat processor = new BatchProcessorCompat() {
            {
                init(1);
            }

            // The tracking and logging hooks do nothing here.
            protected void trackJobSubmitted(Batchable job) {
            }

            protected void logThrowable(Throwable throwable) {
            }

            protected BatchRunner createBatchRunner(Vector<Batchable> queue, Object notifyWhenIdle) {
                return new BatchRunner(queue, notifyWhenIdle) {
                    protected void executeBatchable(Batchable job) {
                        // A null job stands for a pass that found no runnable work.
                        if (job == null) {
                            emptyPasses.incrementAndGet();
                        } else {
                            job.executeBatchable();
                        }
                    }
                };
            }
        };
        try {
            // Waits for the runner to go idle, so the job below arrives while it is waiting.
            processor.waitUntilAllIdle();
            processor.pause();
            processor.submitJob(new Batchable() {
                public void executeBatchable() {
                    ran.countDown();
                }
            });
            // The held job's submission wakes the runner for an empty pass; it then waits again.
            long deadline = System.currentTimeMillis() + 5000;
            // Polls every 10 ms, failing after five seconds, until the runner has made its empty
            // pass, which shows the job was seen and held.
            while (emptyPasses.get() == 0) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
            // The runner is idle again while the job is still held.
            processor.waitUntilAllIdle();
            processor.resume();
            // `resume` must release the held job within two seconds.
            assertTrue(ran.await(2, TimeUnit.SECONDS));
        } finally {
            // `stopAll` runs in finally so the runner stops even after a failed assertion.
            processor.stopAll();
        }
    }
}
