package com.netflix.niws.client;

/**
 * Statistics for an individual request, including
 * <ul>
 * <li>start time in milliseconds since the epoch</li>
 * <li>time taken to execute the request, in nanoseconds</li>
 * <li>URL or other descriptor of the request</li>
 * <li>success or failure status, including optional short description</li>
 * </ul>
 *
 */
@SuppressWarnings("serial")
public class NIWSRequestStat implements Cloneable {
    private static final float NANO_TO_MILLI = 1f / (1000 * 1000);
    private static final String NO_NAME = " no name";

    private String name;

    @SuppressWarnings("unused")
    private long startMillis;

    private long start;


    /**
     * Stays -1 until finished() runs, so an unfinished request reports a total time of -1.
     */
    private long totalTime = -1;
    private String statusCode = null;
    /**
     * Null means neither failed() nor finished() has been called yet; isSuccess() treats null as
     * false.
     */
    private Boolean success = null;
    private Exception exception = null;

    private long prior;

    public NIWSRequestStat() {
        this(NO_NAME);
    }

    public NIWSRequestStat(String name) {
        this.name = name;
        // Wall-clock start, kept only for reporting; all elapsed-time math uses the nanoTime
        // values below.
        startMillis = System.currentTimeMillis();
        start = now();
        prior = start;
    }

    /**
     * Note transition from one event in the request cycle to the next
     *
     * @return time since the previous event, in nanoseconds
     */
    private synchronized long transition() {
        long t = now();
        long delta = t - prior;
        prior = t;
        return delta;
    }

    public synchronized void finished() {
        transition();
        // transition() has just set prior to now, so this is the nanoseconds elapsed since
        // construction.
        totalTime = (prior - start);
        if (success == null) { // not explicitly failed, so record success
            success = Boolean.TRUE;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String code) {
        this.statusCode = code;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception e) {
        this.exception = e;
    }

    public synchronized void failed() {
        this.success = Boolean.FALSE;
    }

    public synchronized boolean isSuccess() {
        return success != null && success;
    }

    public long getStartTimeMillis() {
        return startMillis;
    }

    /**
     * @return number of nanoseconds to handle the request
     */
    public synchronized long getTotalTime() {
        return totalTime;
    }

    public final long now() {
        return System.nanoTime();
    }

    /**
     * Example: 2,500,000 ns times 1/1,000,000 gives 2.5 ms.
     */
    public static float nanoToMillis(long nanoTime) {
        return NANO_TO_MILLI * nanoTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("all")
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
