/*
 * Keeps thread-safe message and error counters that producers and consumers bump through protected
 * methods and that monitoring reads through the public getters. Each record or error update adds
 * to a running total plus the today and this-hour buckets together. Persistent and non-persistent
 * counts are kept apart and are not fed by the record methods. Nothing here tracks time, so the
 * hour and day buckets reset only when a caller invokes setNewHour or setNewDay at the right
 * boundaries.
 */
package com.netflix.messaging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maintains the data that the underlying monitoring system uses for reporting.
 *
 */
public class MonitorData {
    
    /**
     * Totals are never reset here, so after Integer.MAX_VALUE increments they wrap to negative
     * values.
     */
    protected AtomicInteger totalMessageCount = new AtomicInteger();
    protected AtomicInteger messageCountToday = new AtomicInteger();
    protected AtomicInteger messageCountYesterday = new AtomicInteger();
    protected AtomicInteger messageCountThisHour = new AtomicInteger();
    
    protected AtomicInteger messageCountPersistent = new AtomicInteger();
    protected AtomicInteger messageCountNonPersistent = new AtomicInteger();
                    
    protected AtomicInteger totalErrorCount = new AtomicInteger();
    protected AtomicInteger errorCountToday = new AtomicInteger();
    protected AtomicInteger errorCountYesterday = new AtomicInteger();
    protected AtomicInteger errorCountThisHour = new AtomicInteger();
    protected AtomicInteger numBrokenConn = new AtomicInteger();
    protected AtomicInteger fatalErrorCount = new AtomicInteger();
    protected AtomicInteger switchToSafCount = new AtomicInteger();
    /**
     * A plain int that starts at STATUS_RUNNING (0), not STATUS_UNINITALIZED; nothing in this
     * class assigns it, so getStatus reports running unless a subclass changes it.
     */
    protected int status = 0;
    
    public static final int STATUS_UNINITALIZED = -1;    
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_STOPPED = 2;       
    
    ///////////////////////////////////////////////////////////////////////////
    // Counter updates - start                                               //
    ///////////////////////////////////////////////////////////////////////////
    
    protected final void incRecordsProcessed() {
        // The three counters are updated one after another rather than as one step, so a
        // concurrent reader can briefly see the total ahead of the today or hour count.
        this.totalMessageCount.incrementAndGet();
        this.messageCountToday.incrementAndGet();
        this.messageCountThisHour.incrementAndGet();
    }

    /**
     * Persistent counts are separate from the record totals, so a caller that wants both must also
     * call incRecordsProcessed.
     */
    protected final void incrementPersistentCount() {
        this.messageCountPersistent.incrementAndGet();
    }

    protected final void incrementPersistentCount(int numberOfMessages) {
        this.messageCountPersistent.addAndGet(numberOfMessages);
    }

    protected final void incrementNonPersistentCount() {
        this.messageCountNonPersistent.incrementAndGet();
    }

    protected final void incrementNonPersistentCount(int numberOfMessages) {
        this.messageCountNonPersistent.addAndGet(numberOfMessages);
    }

    /**
     * A negative recordsProcessed is added as it is and lowers all three counters.
     */
    protected final void incRecordsProcessed(int recordsProcessed) {
        this.totalMessageCount.addAndGet(recordsProcessed);
        this.messageCountToday.addAndGet(recordsProcessed);
        this.messageCountThisHour.addAndGet(recordsProcessed);
    }

    protected final void incErrorCount() {        
        this.totalErrorCount.incrementAndGet();
        this.errorCountToday.incrementAndGet();
        this.errorCountThisHour.incrementAndGet();
    }

    protected final void incErrorCount(int numErrors) {        
        this.totalErrorCount.addAndGet(numErrors);
        this.errorCountToday.addAndGet(numErrors);
        this.errorCountThisHour.addAndGet(numErrors);
    }

    protected void setNewHour() {
        this.messageCountThisHour.set(0);
        this.errorCountThisHour.set(0);
    }

    /**
     * Copies today's counts into yesterday before zeroing them: for example, 120 messages today
     * become yesterday's 120 and today restarts at 0. The hour counters and the totals are left
     * untouched.
     */
    protected void setNewDay() {
        this.messageCountYesterday.set(messageCountToday.get());
        this.messageCountToday.set(0);
        this.errorCountYesterday.set(errorCountToday.get());
        this.errorCountToday.set(0);
    }

    protected void incBrokenConnections() {
        numBrokenConn.incrementAndGet();
    }

    protected void decBrokenConnections() {
        // A decrement at zero is ignored, so an unmatched decBrokenConnections does not push the
        // count below zero.
        if (numBrokenConn.get() > 0) {
            numBrokenConn.decrementAndGet();
        }
    }

    protected final void incFatalErrorCount() {
        fatalErrorCount.incrementAndGet();
    }

    //////////////////////////////////////////////////////////
    // Getters for all Monitor related variables  - start   //
    //////////////////////////////////////////////////////////

    /*
      Errors per Hour/Day etc.
    */
    public int getErrorCountThisHour() {
        // Each getter returns a snapshot of its counter at the moment of the call.
        return errorCountThisHour.get();
    }

    public int getErrorCountToday() {
        return errorCountToday.get();
    }

    public int getErrorCountYesterday() {
        return errorCountYesterday.get();
    }

    /*
      Message Count per Hour/Day etc.
    */
    public int getMessageCountThisHour() {
        return messageCountThisHour.get();
    }

    public int getMessageCountToday() {
        return messageCountToday.get();
    }

    public int getMessageCountYesterday() {
        return messageCountYesterday.get();
    }

    public int getTotalErrorCount() {
        return totalErrorCount.get();
    }

    public int getTotalMessageCount() {
        return totalMessageCount.get();
    }

    public int getStatus() {
        return status;
    }

    public int getNumBrokenConnections() {
        return numBrokenConn.get();
    }

    public int getFatalErrorCount() {
        return fatalErrorCount.get();
    }
    
    public int getMessageCountPersistent() {
        return messageCountPersistent.get();
    }
    
    public int getMessageCountNonPersistent() {
        return messageCountNonPersistent.get();
    }

    //////////////////////////////////////////////////////////
    // Getters for all Monitor related variables  - end     //
    //////////////////////////////////////////////////////////
}
