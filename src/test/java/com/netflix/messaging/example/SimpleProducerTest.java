package com.netflix.messaging.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.netflix.messaging.example.producer.SimpleProducer;

/**
 * Runs the example's main as README does with a broker of its own: twice, each in a JVM of its own
 * (it ends with System.exit), in a working directory holding a copy of the example's settings (the
 * main names its home relative to it) whose naming URL is this test's broker. Each run sends four
 * messages and stops; the SimpleConsumers of the two runs print the four messages of the first,
 * those left on the queue by the next run's.
 */
public class SimpleProducerTest {

    @Test
    public void theConsumersOfTwoRunsReceiveTheFourMessagesOfTheFirst() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        try {
            File base = new File(System.getProperty("basedir", "."));
            File dir = new File(base, "target/simple-producer-run");
            String home = "src/main/java/com/netflix/messaging/example/producer/nfmessaging.properties";
            String settings = new String(Files.readAllBytes(new File(base, home).toPath()),
                    StandardCharsets.UTF_8).replaceFirst("(?m)^java.naming.provider.url=.*",
                    "java.naming.provider.url=tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort());
            new File(dir, home).getParentFile().mkdirs();
            Files.write(new File(dir, home).toPath(), settings.getBytes(StandardCharsets.UTF_8));
            String first = run(dir);
            long firstEnd = System.currentTimeMillis();
            Thread.sleep(1000); // the second run's messages carry a later second
            String log = first + run(dir);
            SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            Set<String> received = new TreeSet<String>();
            Matcher m = Pattern.compile("New Message: (\\d) : (.+)").matcher(log);
            while (m.find()) {
                if (date.parse(m.group(2).trim()).getTime() <= firstEnd) {
                    received.add(m.group(1));
                }
            }
            assertEquals(log, "[0, 1, 2, 3]", received.toString());
        } finally {
            broker.stop();
        }
    }

    private static String run(File dir) throws Exception {
        File out = File.createTempFile("simple-producer", ".log");
        out.deleteOnExit();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Xmx256m", "-cp", System.getProperty("java.class.path"),
                SimpleProducer.class.getName()).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals(log, 0, p.exitValue());
        assertEquals(log, 4, log.split("Sending message", -1).length - 1);
        // a failed start or send skips the stop: the manager's shutdown shows all four went out
        assertTrue(log, log.contains("Shutdown complete"));
        return log;
    }
}
