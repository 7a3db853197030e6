/*
 * Checks that waiting for an RWLock cannot be broken by an interrupt. A reader blocked by a
 * writer, or a writer blocked by a reader, keeps waiting after the interrupt. It gets the lock
 * only once the holder releases, and it still has its interrupt status when it does.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class RWLockTest {

    /** Starts a thread that takes the lock, marks holding, keeps its interrupt status, releases. */
    private static Thread start(final RWLock lock, final boolean write, final AtomicBoolean holding,
                                final AtomicBoolean interrupted) throws Exception {
        // holding and interrupted are AtomicBooleans, so the test thread sees what the started
        // thread recorded.
        Thread t = new Thread() {
            public void run() {
                if (write) {
                    lock.getWriteLock();
                } else {
                    lock.getReadLock();
                }
                holding.set(true);
                // isInterrupted reports whether the interrupt flag survived the wait. It is false
                // if the lock cleared the flag without setting it again.
                interrupted.set(isInterrupted());
                lock.releaseLock();
            }
        };
        t.setDaemon(true);
        t.start();
        // The caller must already hold a conflicting lock. Otherwise the thread finishes, never
        // enters WAITING, and this loop does not end.
        while (t.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        t.interrupt();
        // The 300 ms pause gives the interrupted thread time to wrongly take the lock before the
        // caller checks holding.
        Thread.sleep(300);
        return t;
    }

    @Test
    public void anInterruptedReaderWaitsForTheWriter() throws Exception {
        RWLock lock = new RWLock();
        // The test thread holds the write lock, so the reader has to wait.
        lock.getWriteLock();
        AtomicBoolean holding = new AtomicBoolean(), interrupted = new AtomicBoolean();
        Thread reader = start(lock, false, holding, interrupted);
        // Even after the interrupt and the pause, the reader has not got the lock.
        assertFalse(holding.get());
        lock.releaseLock();
        reader.join(5000);
        assertTrue(holding.get());
        // The reader got the lock after release and still had its interrupt status.
        assertTrue(interrupted.get());
    }

    @Test
    public void anInterruptedWriterWaitsForTheReader() throws Exception {
        RWLock lock = new RWLock();
        // The test thread holds a read lock, so the writer has to wait.
        lock.getReadLock();
        AtomicBoolean holding = new AtomicBoolean(), interrupted = new AtomicBoolean();
        Thread writer = start(lock, true, holding, interrupted);
        assertFalse(holding.get());
        lock.releaseLock();
        writer.join(5000);
        assertTrue(holding.get());
        // The writer got the lock after release and still had its interrupt status.
        assertTrue(interrupted.get());
    }
}
