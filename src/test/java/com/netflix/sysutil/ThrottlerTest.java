/*
 * Checks a `Throttler` built for 200 messages per second: its reported sleep interval, that 40
 * throttle calls take about 200 ms, and its message count. It then checks that `getThrottler`
 * hands back one shared instance, retuned to the last rate requested, and that a rate of 0 is
 * raised to 1.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrottlerTest {

    @Test
    public void throttleSpacesMessagesAtTheRate() {
        Throttler t = new Throttler(200);
        try {
            // 1000 ms divided by 200 gives 5 ms per message, reported as milliseconds followed by
            // a nanosecond remainder.
            assertEquals("5.0ms 0.0 ns", t.getSleepInterval());
            long start = System.nanoTime();
            for (int i = 0; i < 40; i++) {
                t.throttle();
            }
            long ms = (System.nanoTime() - start) / 1000000;
            // 40 messages at 200/s take at least 200 ms.
            assertTrue(ms + " ms", ms >= 195);
            assertEquals(40, t.getMessageCount());
        } finally {
            // The throttler is killed even if an assertion above failed.
            t.kill();
        }
    }

    @Test
    public void theSharedThrottlerIsRetunedToTheLastRate() {
        Throttler shared = Throttler.getThrottler(1000);
        assertSame(shared, Throttler.getThrottler(50));
        assertEquals(50, shared.getThroughputRate());
        // A rate of 0 is stored as 1, as the next assertion shows.
        shared.setThroughputRate(0);
        assertEquals(1, shared.getThroughputRate());
    }
}
