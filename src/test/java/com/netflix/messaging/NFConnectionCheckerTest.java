/*
 * Checks NFConnectionChecker's timing with a 200 ms first argument. A failure marks the connection
 * broken only once failures have lasted past that wait, and a success in between starts the wait
 * over.
 */
package com.netflix.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NFConnectionCheckerTest {

    @Test
    public void aFailureAfterASuccessWaitsAgainBeforeMarkingTheConnectionBroken() throws Exception {
        NFConnectionChecker checker = new NFConnectionChecker(200, 60000);
        assertFalse(checker.actionFailed());
        checker.actionSucceded();
        // 300 ms is longer than the 200 ms wait, so the false result that follows shows the
        // success restarted the wait.
        Thread.sleep(300);
        // a new failure long after the success: the wait starts again
        assertFalse(checker.actionFailed());
        assertFalse(checker.isConnectionBroken());
        Thread.sleep(300);
        assertTrue(checker.actionFailed());
        assertTrue(checker.isConnectionBroken());
    }
}
