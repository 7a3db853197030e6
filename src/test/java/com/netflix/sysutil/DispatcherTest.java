/*
 * Checks that Dispatcher lets waiters through once dispatch has happened, even when a subscriber
 * hook waits on another thread that subscribes while the dispatch is still running.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DispatcherTest {

    /**
     * The waiter is a daemon thread, so one stuck in waitUntilDispatched does not keep the JVM
     * alive. Callers join with a five-second limit and then check whether it is still alive.
     */
    private static Thread startWaiter(final Dispatcher d) {
        Thread t = new Thread() {
            public void run() {
                d.waitUntilDispatched();
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void aWaiterAfterDispatchFallsThrough() throws Exception {
        Dispatcher d = new Dispatcher();
        d.dispatch();
        Thread waiter = startWaiter(d);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    /**
     * The hook starts a thread that subscribes and waits for it to finish while dispatch is still
     * running its hooks. If subscribe from another thread had to wait for dispatch to end, the
     * join would never return and the waiter would stay alive.
     */
    @Test
    public void anotherThreadSubscribingWhileHooksRunLetsTheWaiterFinish() throws Exception {
        final Dispatcher d = new Dispatcher();
        final AtomicInteger calls = new AtomicInteger();
        d.subscribe(new DispatcherSubscriber() {
            public void dispatch() {
                calls.incrementAndGet();
                Thread other = new Thread() {
                    public void run() {
                        d.subscribe(new DispatcherSubscriber() {
                            public void dispatch() {
                            }
                        });
                    }
                };
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        d.dispatch();
        Thread waiter = startWaiter(d);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // The first hook runs exactly once. The subscriber added during dispatch does not make it
        // run again.
        assertEquals(1, calls.get());
    }
}
