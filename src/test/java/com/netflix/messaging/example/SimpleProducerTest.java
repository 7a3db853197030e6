package com.netflix.messaging.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.netflix.messaging.example.producer.SimpleProducer;

/**
 * Runs the example producer's main in a JVM of its own (it ends with System.exit): it sends four
 * messages to TestQueue of the broker its settings name (in that JVM) and stops. The main exits 0
 * after a failure too, with the stack trace printed. The example consumer is run by
 * NFMessagingManagerTest: here it may be stopped before it takes the messages.
 */
public class SimpleProducerTest {

    @Test
    public void producerSendsFourMessagesAndStops() throws Exception {
        File out = File.createTempFile("simple-producer", ".log");
        out.deleteOnExit();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Xmx256m", "-cp", System.getProperty("java.class.path"),
                ExampleLauncher.class.getName(), SimpleProducer.class.getName())
                .directory(new File(System.getProperty("basedir", ".")))
                .redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals(log, 0, p.exitValue());
        assertEquals(log, 4, count(log, "Sending message"));
        // a failed start or send skips the stop: the manager's shutdown shows all four went out
        assertTrue(log, log.contains("Shutdown complete"));
    }

    private static int count(String s, String what) {
        int n = 0;
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) {
            n++;
        }
        return n;
    }
}
