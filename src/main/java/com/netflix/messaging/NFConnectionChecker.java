package com.netflix.messaging;

/**
 * Helper class to maintain and check if a network connection is broken.
 *
 */
class NFConnectionChecker {

    public static final long RECONNECT_TIME_INTVL = 60 * 1000L; // 1 minute by default.
    public static final long WAIT_TIME_TO_MARK_CONN_BROKEN = 1000L;

    /**
     * -1 means no failure has been recorded since the last clear.
     */
    private long failedTS = -1L;
    private long waitTimeToMarkConnBroken = WAIT_TIME_TO_MARK_CONN_BROKEN;
    private long reconnectTimeInterval = RECONNECT_TIME_INTVL;
    private boolean isBroken = false;

    protected NFConnectionChecker(long waitTimeToMarkConnBroken, long reconnectTimeInterval) {
        this.waitTimeToMarkConnBroken = waitTimeToMarkConnBroken;
        this.reconnectTimeInterval = reconnectTimeInterval;
    }

    /**
     * Returns true only on the call that marks the connection broken. With a 1000 ms wait,
     * failures at 0, 1200 and 1500 ms return false, true and false.
     */
    protected boolean actionFailed() {
        long currTime = System.currentTimeMillis();
        if (failedTS == -1L) {
            failedTS = currTime;
        }

        // If already broken then nothing to do
        if (!isBroken && (currTime - failedTS) >= waitTimeToMarkConnBroken) {
            // failedTS is reset here to the marking time, so discardConnection measures from this
            // moment rather than from the first failure.
            setConnectionBroken(currTime);
        } else {
            return false;
        }
        
        return isBroken;
    }

    protected void actionSucceded() {
        clearConnectionBroken();
    }

    protected boolean isConnectionBroken() {
        return isBroken;
    }

    protected void setConnectionBroken(long failedTS) {
        if (isBroken) {
            return;
        }
        
        isBroken = true;
        this.failedTS = failedTS;
    }

    protected long getBrokenTS() {
        return failedTS;
    }

    /**
     * With a 1000 ms wait and a 60000 ms interval, attempt 2 gives true once more than 121000 ms
     * have passed since the connection was marked broken.
     */
    protected boolean discardConnection(int reconnectAttemptCount) {
        if (isBroken && failedTS != -1 && 
                (System.currentTimeMillis() - failedTS) > 
                (waitTimeToMarkConnBroken + (reconnectTimeInterval * reconnectAttemptCount))) {
            return true;
        }
        return false;
    }

    /**
     * A success also clears a failure not yet marked broken, so the wait counts from the next
     * failure.
     */
    protected void clearConnectionBroken() {
        failedTS = -1L;
        if (isBroken) {
            isBroken = false;
        }
    }
}
