/*
 * Runs SQSAppenderLauncher in a separate JVM on the same class path and writes its output to a
 * temporary file. It then checks that the child exited with 0 and printed a received message body
 * containing the logged line.
 */
package com.netflix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SQSMessageAppenderTest {

    @Test
    public void aLogLineOfACloudInstanceReachesTheQueueOfItsEventType() throws Exception {
        File out = File.createTempFile("sqs-appender", ".log");
        out.deleteOnExit();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Xmx256m", "-cp", System.getProperty("java.class.path"),
                SQSAppenderLauncher.class.getName())
                .redirectErrorStream(true).redirectOutput(out).start();
        // The child gets 90 s; if it is still running after that, it is killed forcibly.
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The child's output is the assertion message, so a failure shows what it printed.
        assertEquals(log, 0, p.exitValue());
        assertTrue(log, log.contains("RECEIVED "));
        assertTrue(log, log.contains("MESSAGE_PREFIX=payment service unreachable"));
    }
}
