package com.netflix.messaging;

import com.netflix.logging.Counter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Meant to be subclassed with send() overridden, then used after a failed send. The counters are
 * static and shared by every instance.
 */
public class SendExceptionHandler {

    private static final String NONPERSISTENT_ERRORS = ":NONPERSISTENT:ERRORS:";
    private static final String PERSISTENT_ERRORS = ":PERSISTENT:ERRORS:";
    private static final String SAF_ERRORS = ":SAF:ERRORS:";
    private static final String FOS_ERRORS = ":FOS:ERRORS:";
    Object o;
    NFProducer producer;
    String destinationName;
    String producerName;
    Throwable e;
    boolean persistent;
    private static AtomicInteger safErrorCount = new AtomicInteger();
    private static AtomicInteger persistentErrorCount = new AtomicInteger();
    private static AtomicInteger nonPersistentErrorCount = new AtomicInteger();
    public static final String SAF_SWITCH_COUNT = "SAF:SwitchCount";

    SendExceptionHandler(Object o, String destinationName, Throwable e, boolean persistent) {
        this.o = o;
        this.destinationName = destinationName;
        this.e = e;
        this.persistent = persistent;
        // The producer name comes from the destination, so the FOS path gets that producer's SAF
        // pool.
        this.producerName = NFMessagingPreferences.getProducerName(destinationName);
    }

    /**
     * This will either handle the exception by switching to a SAF producer or will count the error and
     * rethrow it.
     */
    public void handleException() {
        /*
         * We have a FOS flag enabled. This is irrespective of whether the SAF switch is present or not.
         */
        if (SAFManager.isFOSEnabled(destinationName) && persistent == false) {
            // Get a SAF producer.
            NFProducerPool producerPoolSAF = NFMessagingManager.getJMSInstance().getProducerPool(producerName, true,
                    IMessagingManager.DestinationType.PRODUCER_NAME);
            producer = producerPoolSAF.getProducer();
            Counter.increment(SAF_SWITCH_COUNT + ":" + destinationName);
            try {
                send();
            } catch (Throwable e) {
                Counter.increment("NFMessaging: " + FOS_ERRORS + destinationName);
                safErrorCount.incrementAndGet();
                throw new RuntimeException(e);
            } finally {
                // The SAF producer is returned to its pool on both success and failure.
                producerPoolSAF.releaseProducer(producer);
            }

        } else if (e != null) {
            /*
             * Increment counters and errors.
             */
            if (persistent && SAFManager.isSAFPropertyEnabled(producerName)) {
                Counter.increment("NFMessaging: " + SAF_ERRORS + destinationName);
                safErrorCount.incrementAndGet();

            } else if (persistent) {
                Counter.increment("NFMessaging: " + PERSISTENT_ERRORS + destinationName);
                persistentErrorCount.incrementAndGet();

            } else {
                Counter.increment("NFMessaging: " + NONPERSISTENT_ERRORS + destinationName);
                nonPersistentErrorCount.incrementAndGet();
            }

            // handleException declares no checked exceptions, so these two types must be
            // unchecked. They are rethrown unchanged; anything else is wrapped.
            if (e instanceof NFProducerException) {
                throw (NFProducerException) e;
            } else if (e instanceof NFMsgNetworkException) {
                throw (NFMsgNetworkException) e;
            } else {
                throw new RuntimeException(e);
            }

        }

    }

    /**
     * This send will be overridden by the classes that use to this handle send exceptions.
     * 
     * @throws Exception
     */
    public void send() throws Exception {
        /*
         * We will override this method with the actual send inside and use try-catch to
         * take care of handling the appropriate exceptions
         */
    }

    public static int getSafErrorCount() {
        return safErrorCount.get();
    }

    public static int getPersistentErrorCount() {
        return persistentErrorCount.get();
    }

    public static int getNonPersistentErrorCount() {
        return nonPersistentErrorCount.get();
    }
}
