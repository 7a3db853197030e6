/*
 * Runs the self-test main methods of sysutil classes and checks what they print, with `capture`
 * swapping `System.out` and `System.err` for in-memory buffers so each test can match exact lines.
 * Every main except the `Throttler` demo runs inside this JVM. That demo is started as a child
 * JVM, read until it prints a throughput line, and then killed. A further test drives a
 * `Throttler` directly from twenty threads to bound how many messages pass in two seconds.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import com.netflix.sysutil.logging.BasicConsoleLogger;
import com.netflix.sysutil.storage.BlockAllocator;

/**
 * Runs each self-test main of sysutil and checks what it prints.
 */
public class SelfTestMainsTest {

    /**
     * Lets a lambda that calls a main declaring checked exceptions be passed to `capture`, which
     * `Runnable.run` would not allow.
     */
    private interface Main {
        void run() throws Exception;
    }

    /** Returns stdout, then "\n--stderr--\n", then stderr. */
    private static String capture(Main main) throws Exception {
        // Both original streams are kept so the finally block restores them even when main throws;
        // otherwise later output would keep going into this call's buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer at once, before `toString` reads it.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Carriage returns are removed so expected text can use bare `\n` on any platform; for
        // example "0: 19\r\n" becomes "0: 19\n".
        return o.toString().replace("\r", "") + "\n--stderr--\n" + e.toString().replace("\r", "");
    }

    @Test
    public void circularListWrapsFromTheNewestItem() throws Exception {
        String out = capture(() -> CircularList.main(new String[0]));
        // Each line pairs a position with a value: position 0 holds 19, then 0 and 1 follow, and
        // position 20 again holds 19. The values therefore repeat every 20 positions, with
        // position k holding k - 1 taken modulo 20.
        assertTrue(out, out.startsWith("0: 19\n1: 0\n2: 1\n"));
        assertTrue(out, out.contains("20: 19\n21: 0\n"));
        // The stderr marker directly follows position 44, so that is the last line printed; 44 is
        // 4 past 40, so it holds 3, just as position 4 would.
        assertTrue(out, out.contains("44: 3\n\n--stderr--"));
        assertFalse(out, out.contains("Failure"));
    }

    @Test
    public void shortDateAndDateArithmeticCompareAndSubtractDates() throws Exception {
        String out = capture(() -> ShortDate.main(new String[0]));
        assertTrue(out, out.contains("month 11 day 31 year 2010"));
        assertTrue(out, out.contains("Is 2010 before 2015: true\nIs 2015 before 2010: false"));
        assertTrue(out, out.contains("Is May 20 before May 15: false"));

        out = capture(() -> DateArithmetic.main(new String[0]));
        assertTrue(out, out.contains("ten year diff:        10 years, 0 weeks, 0 days, 0 hrs, 0 mins, 0.0 sec"));
        assertTrue(out, out.contains("yesterday (rev) diff: 0 years, 0 weeks, 1 day, 0 hrs, 0 mins, 0.0 sec"));
        assertTrue(out, out.contains("secs > min diff:      0 years, 0 weeks, 0 days, 0 hrs, 1 min, 6.0 sec"));
    }

    @Test
    public void randomStringGivesHexStringsOfEachLength() throws Exception {
        String out = capture(() -> RandomString.main(new String[0]));
        // Length 0 gives an empty string, so "0: " is followed straight by the next line.
        assertTrue(out, out.startsWith("0: \n1: "));
        // (?s) lets .* span newlines so one line inside the whole output can be matched; length 8
        // must give exactly eight uppercase hex digits.
        assertTrue(out, out.matches("(?s).*\n8: [0-9A-F]{8}\n.*"));
    }

    @Test
    public void consoleLoggerPrintsOnlyAtOrAboveItsLevel() throws Exception {
        String out = capture(() -> BasicConsoleLogger.main(new String[0]));
        // At WARNING only the WARNING and ERROR messages appear between the two level banners; any
        // lower message would break this exact sequence.
        assertTrue(out, out.contains("Setting level to: WARNING\nTimestamping is: OFF\nWARNING: Logging okay at: WARNING\nERROR: Logging okay at: WARNING\nSetting level to: ERROR"));
        // At OFF nothing is logged between the timestamp banner and the visual section.
        assertTrue(out, out.contains("Setting level to: OFF\nTimestamping is: OFF\nDoing visual"));
        // The number after INFO varies between runs, so it is matched by pattern rather than
        // fixed.
        assertTrue(out, out.matches("(?s).*\nINFO,[0-9]+: Logging okay at: FINE\n.*"));
    }

    @Test
    public void blockAllocatorSizesBlocksToPowersOfTwo() throws Exception {
        String out = capture(() -> BlockAllocator.main(new String[0]));
        assertTrue(out, out.contains("next_po2_it okay for: 5 -> 3"));
        assertFalse(out, out.contains("next_po2_it failed"));
        // 2097152 is 2 to the 21st, so a one-million block size comes back as a power of two.
        assertTrue(out, out.contains("SUCCESS: for block size: 1000000 --> 2097152"));
        assertFalse(out, out.contains("Resize returned null"));
    }

    @Test
    public void hashQueuePassesItsOwnChecks() throws Exception {
        String out = capture(() -> HashQueue.main(new String[] {"50", "2"}));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "Succeeded" occurrences even when the text ends with one; arguments 50 and 2
        // must yield six.
        assertEquals(out, 6, out.split("Succeeded", -1).length - 1);
    }

    @Test
    public void throttlerDemoRunsItsThreadsUntilStopped() throws Exception {
        // The demo runs 50 threads for hours: it runs in its own JVM and is stopped from here.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses this JVM's java binary and class path so it loads the same classes, and
        // -Xmx64m caps its heap; stderr is merged into stdout so one stream carries all output.
        Process p = new ProcessBuilder(java, "-Xmx64m", "-cp", System.getProperty("java.class.path"), Throttler.class.getName())
                .redirectErrorStream(true).start();
        StringBuilder seen = new StringBuilder();
        try {
            InputStream in = p.getInputStream();
            // Reads for at most 20 seconds, or until the throughput line appears.
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline && seen.indexOf("Throttle throughput") < 0) {
                // `available()` keeps the read from blocking, so the deadline and liveness checks
                // still run between reads.
                while (in.available() > 0) {
                    // Each byte is taken as one char, which is enough for ASCII output.
                    seen.append((char) in.read());
                }
                // Fails at once if the demo exited by itself, since it is expected to run until
                // killed.
                assertTrue(seen.toString(), p.isAlive());
                Thread.sleep(50);
            }
        } finally {
            // Runs even after a failed assertion, so no child JVM outlives the test.
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        // A timeout leaves the loop silently, so missing output is caught here instead.
        assertTrue(seen.toString(), seen.toString().contains("observed rps = "));
        assertFalse(seen.toString(), seen.toString().contains("Exception"));
    }

    @Test
    public void throttlerKeepsManyThreadsNearItsRateWithAOneMillisecondInterval() throws Exception {
        // The demo's setting: many threads share one 200/s throttler corrected every 1 ms.
        final Throttler throttler = new Throttler(200);
        throttler.setCorrectionInterval(1);
        final AtomicLong sent = new AtomicLong();
        // Every thread stops sending at the same wall-clock instant, two seconds from now.
        final long end = System.currentTimeMillis() + 2000;
        for (int i = 0; i < 20; i++) {
            Thread t = new Thread() {
                public void run() {
                    while (System.currentTimeMillis() < end) {
                        throttler.throttle();
                        sent.incrementAndGet();
                    }
                }
            };
            // Daemon threads cannot keep the JVM alive if one is still inside throttle when the
            // test ends.
            t.setDaemon(true);
            t.start();
        }
        Thread.sleep(2000);
        // Read before kill so the count covers only the two-second window.
        long count = sent.get();
        throttler.kill();
        // 20 threads at a 5 ms delay make 4000/s even uncorrected.
        assertTrue(count + " sent, sleep " + throttler.getSleepInterval(), count < 20000);
    }
}
