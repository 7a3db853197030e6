/*
 * Tests the pacing of ANFCloudConsumer's receive loop on the in-memory SQS. TimedConsumer wraps
 * the queue from getQueue in a proxy that notes the time of every receiveMessages call in RECEIVES
 * before passing the call on. Each test registers consumer preferences under its own queue name
 * and runs the consumer on a single-thread executor. It then waits until enough receives are noted
 * or a deadline passes, and kills the consumer in finally. One test checks that a batch one tenth
 * full waits most of the fill time; the other checks that backoff on an empty queue stays at its
 * small maximum.
 */
package com.netflix.messaging;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.netflix.aws.sqs.SQSManager;
import com.netflix.config.ConfigurationManager;
import com.netflix.platform.messaging.IMessagingQueue;

/**
 * The receive loop of a cloud consumer on the in-memory SQS, with the time of each receive noted.
 */
public class ANFCloudConsumerTest {

    /** Receive times in ms; static, since the consumer's constructor already asks for its queue. */
    static final List<Long> RECEIVES = new CopyOnWriteArrayList<Long>();

    /**
     * Ignores the messages themselves; only the timing of receives is observed.
     */
    public static class TimedConsumer extends ANFCloudConsumer<String> {
        public TimedConsumer(String name) throws Exception {
            super(name);
        }

        @Override
        public void processMessages(List<String> messages) {
        }

        @Override
        protected IMessagingQueue getQueue() throws com.netflix.platform.messaging.MessagingException,
                com.netflix.platform.components.ComponentException {
            // The real queue from the superclass, to which every proxied call is passed on.
            final IMessagingQueue queue = super.getQueue();
            return (IMessagingQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {IMessagingQueue.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("receiveMessages")) {
                                RECEIVES.add(System.currentTimeMillis());
                            }
                            try {
                                // Reflection wraps exceptions in InvocationTargetException;
                                // rethrowing the cause lets the consumer see the queue's own
                                // exception.
                                return method.invoke(queue, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    });
        }
    }

    private static TimedConsumer consumer(String name, String batchSize) throws Exception {
        // In-memory AWS clients must be on before construction, because the constructor already
        // gets its queue.
        ConfigurationManager.getConfigInstance().setProperty("netflix.aws.clients.inMemory", "true");
        Properties p = new Properties();
        p.setProperty("netflix.consumer." + name + ".destinationName", name);
        p.setProperty("netflix.consumer." + name + ".batchSize", batchSize);
        // Registered before construction because the consumer reads its destination and batch size
        // by name.
        NFMessagingPreferences.add(name, p, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);
        return new TimedConsumer(name);
    }

    /**
     * Polls every 10 ms until n receives are noted or the timeout passes; on timeout it returns
     * quietly and the caller's assertion reports the count.
     */
    private static void waitForReceives(int n, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (RECEIVES.size() < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test
    public void aPartlyFilledBatchWaitsItsShareOfTheBatchFillTime() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("netflix.consumer.partly.batchFillWaitTimeOverride", "1000");
        TimedConsumer consumer = consumer("partly", "10");
        // One message is sent before the loop starts, so the first receive fills 1 of the 10 batch
        // slots.
        SQSManager.getSQSManager().getSQSMessagingService().sendMessage("partly", "one");
        // Cleared after construction and after the send, so only receives made by the running loop
        // are counted.
        RECEIVES.clear();
        ExecutorService loop = Executors.newSingleThreadExecutor();
        try {
            loop.submit(consumer);
            waitForReceives(2, 5000);
            assertTrue(RECEIVES.toString(), RECEIVES.size() >= 2);
            // one message of ten: the next receive waits 9/10 of the 1000 ms
            long gap = RECEIVES.get(1) - RECEIVES.get(0);
            // The expected gap is 900 ms; the 800 ms bound leaves room for timer jitter.
            assertTrue("next receive after " + gap + " ms", gap >= 800);
        } finally {
            consumer.kill();
            // shutdownNow interrupts the loop thread in case it is still waiting after kill.
            loop.shutdownNow();
        }
    }

    @Test
    public void theBoundedBackoffOfAnEmptyQueueStaysAtItsMaximum() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("netflix.consumer.idle.batchFillBoundedBackoffMaxWaitTime", "10");
        TimedConsumer consumer = consumer("idle", "10");
        RECEIVES.clear();
        ExecutorService loop = Executors.newSingleThreadExecutor();
        try {
            loop.submit(consumer);
            // at most 10 ms between receives of the empty queue, well past the dozen it takes the
            // growing wait to overflow
            waitForReceives(40, 5000);
            // 40 receives within 5 s means an average gap under 125 ms, so a wait that grew well
            // past the 10 ms cap would fail this check.
            assertTrue(RECEIVES.size() + " receives", RECEIVES.size() >= 40);
        } finally {
            consumer.kill();
            loop.shutdownNow();
        }
    }
}
