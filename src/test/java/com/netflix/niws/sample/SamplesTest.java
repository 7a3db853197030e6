/*
 * Runs each sample program and checks what it prints. Samples that need no server run in this JVM,
 * with System.out captured by run. Samples that serve on fixed local ports go through runChild,
 * which starts MainRunner in a child JVM with this JVM's class path and a copied folder of niws
 * classes to scan. A thread reads the child's merged output, and the child is stopped once every
 * marker has appeared, the child has exited, or the time runs out. An attempt that hits an
 * occupied port is retried after a pause, up to five attempts in all.
 */
package com.netflix.niws.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.Test;

import com.netflix.niws.client.RestClient;

/**
 * Each sample program run with its own main: the ones that serve on a fixed local port in a
 * child JVM (stopped once their output shows the calls went through, as some then sleep for
 * minutes), the others in this JVM.
 */
public class SamplesTest {

    /**
     * System.out is swapped for a buffer while main runs and restored in finally, even when main
     * throws, so later output is not lost. The buffer is decoded with the default charset.
     */
    private static String run(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    private static int count(String text, String s) {
        int n = 0;
        // The search restarts one character past each hit, so overlapping matches count: "aa"
        // occurs twice in "aaa".
        for (int i = text.indexOf(s); i >= 0; i = text.indexOf(s, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void samplesWithoutServer() throws Exception {
        String avro = run(new Runnable() {
            public void run() {
                try {
                    TestAvro.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The captured output is the assertion message, so a failure shows what the sample
        // actually printed.
        assertTrue(avro, avro.contains("deserialized:{\"contactList\": [{\"id\": 0, \"name\": \"AvroSpecific0\""));

        String proto = run(new Runnable() {
            public void run() {
                TestUserProfileProtoHolder.main(new String[0]);
            }
        });
        assertTrue(proto, proto.contains("firstName: \"alex\""));

        String xstream = run(new Runnable() {
            public void run() {
                TestXStream.main(new String[0]);
            }
        });
        // The sample must print its XML line exactly 10 times.
        assertEquals(xstream, 10, count(xstream, "SampleObject as an XML (from response):"));

        // Run uncaptured; the static getters then read the contact lists built by this main.
        ContactListResource.main(new String[0]);
        assertEquals(1, ContactListResource.getAvroSpecificContactList().contactList.size());
        assertNotNull(ContactListResource.getAvroGenericContactList().get("contactList"));
        assertEquals(1, ContactListResource.getProtoContactList().getContactCount());

        // RestClient here is the imported client class, whose main must print a URI naming the
        // host blah.com.
        String hostAndPort = run(new Runnable() {
            public void run() {
                try {
                    RestClient.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(hostAndPort, hostAndPort.contains("blah.com"));
    }

    @Test
    public void jerseySample() throws Exception {
        // The marker is printed by MainRunner only after the sample's main returns, so seeing it
        // means main finished; no thread may have died with an uncaught exception.
        String out = runChild("com.netflix.niws.sample.JerseySample", 60, MainRunner.RETURNED);
        assertFalse(out, out.contains("Exception in thread"));
    }

    @Test
    public void simpleResourceTest() throws Exception {
        // Both markers are required; the second spans a line break because the reader ends every
        // line with \n.
        String out = runChild("com.netflix.niws.sample.SimpleResourceTest", 60, "SampleObject sent to server", "-------------\nCTOR");
        assertTrue(out, out.contains("SampleObject obtained from /sampleobject/"));
    }

    @Test
    public void sampleServiceTester() throws Exception {
        String out = runChild("com.netflix.niws.sample.SampleServiceTester", 60, "DONE!!!");
        // Each of the three lines must occur exactly 10 times.
        assertEquals(out, 10, count(out, "error obtained succesfully"));
        assertEquals(out, 10, count(out, "SampleObject obtained from /jaxrs/sampleobject/_testResponseWithCustomPayloadConverter"));
        assertEquals(out, 10, count(out, "SampleObject sent to server"));
    }

    @Test
    public void protoBufServiceTester() throws Exception {
        String out = runChild("com.netflix.niws.sample.ProtoBufServiceTester", 60, "DONE!!!");
        // The proto sample must print its success line exactly 200 times.
        assertEquals(out, 200, count(out, "UserProfileProto obtained from /protobuf/"));
    }

    /**
     * Runs the main in a child JVM, on this JVM's class path, until its output holds every
     * marker (or the time is up), then stops it. Its Jersey servers scan the niws classes only
     * (see MainRunner and scanDir).
     */
    private static String runChild(String mainClass, int seconds, String... markers) throws Exception {
        // the samples' ports are fixed: when another run on this machine holds one, wait for it
        for (int attempt = 1;; attempt++) {
            // Only an assertion whose message mentions Address already in use is retried, after 3
            // seconds. On the fifth attempt, or for any other failure, the error propagates.
            // String.valueOf keeps a null message from throwing. The message is the child's
            // output, so a port clash printed by the child triggers the retry.
            try {
                return runChildOnce(mainClass, seconds, markers);
            } catch (AssertionError e) {
                if (attempt == 5 || !String.valueOf(e.getMessage()).contains("Address already in use")) {
                    throw e;
                }
                Thread.sleep(3000);
            }
        }
    }

    private static String runChildOnce(String mainClass, int seconds, String... markers) throws Exception {
        // Entries are joined with the platform path separator, with none before the first.
        StringBuilder cp = new StringBuilder();
        for (String entry : classPath()) {
            cp.append(cp.length() > 0 ? File.pathSeparator : "").append(entry);
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // Matches the flag start sets in SecureRestClientTest before creating its Jersey
        // container.
        cmd.add("-Dcom.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize=true");
        // MainRunner reads this property and replaces java.class.path with it before the sample
        // starts.
        cmd.add("-Dniws.sample.scanpath=" + scanDir().getAbsolutePath());
        cmd.add("-cp");
        cmd.add(cp.toString());
        cmd.add(MainRunner.class.getName());
        cmd.add(mainClass);
        // Error output is merged so that the single reader sees both streams.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // A StringBuffer, whose methods are synchronized, because the reader thread appends while
        // this thread polls it.
        final StringBuffer out = new StringBuffer();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    for (String line; (line = r.readLine()) != null;) {
                        out.append(line).append('\n');
                    }
                } catch (Exception e) {
                    // the child was stopped
                }
            }
        });
        // As a daemon, a reader still blocked on the stream cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        try {
            // The loop ends at the first of four conditions: the deadline passes, every marker is
            // seen, the child exits, or a port clash is printed.
            while (System.currentTimeMillis() < deadline && !allSeen(out.toString(), markers) && p.isAlive()
                    && out.indexOf("Address already in use") < 0) {
                Thread.sleep(100);
            }
            // A short grace period lets the reader append output that arrived around the last
            // check, e.g. lines written just before the child exited.
            Thread.sleep(200);
        } finally {
            // destroy asks the child to end; if it has not ended within 10 seconds it is killed,
            // so samples that sleep for minutes never outlive the test.
            p.destroy();
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        }
        // Checked after the child is stopped; the full output as message is what runChild inspects
        // for a port clash.
        assertTrue(out.toString(), allSeen(out.toString(), markers));
        return out.toString();
    }

    /**
     * A folder holding the compiled com.netflix.niws classes only, for the samples' servers to
     * scan: the resources and providers of other parts (e.g. an exception mapper for every
     * exception) stay out of the sample applications.
     */
    private static File scanDir() throws Exception {
        // The same folder is reused on every run, with existing files overwritten.
        File dir = new File("target/niws-sample-scan");
        copy(new File("target/classes/com/netflix/niws"), new File(dir, "com/netflix/niws"));
        return dir;
    }

    /**
     * Walks directories recursively, creating each target folder, and copies plain files with
     * REPLACE_EXISTING.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * An empty marker array counts as all seen.
     */
    private static boolean allSeen(String out, String[] markers) {
        for (String m : markers) {
            if (!out.contains(m)) {
                return false;
            }
        }
        return true;
    }

    /** The class path of this JVM (surefire may hand it over in a manifest-only jar). */
    private static List<String> classPath() throws Exception {
        List<String> entries = new ArrayList<String>();
        // Surefire's property is preferred, with java.class.path as the fallback.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String e : cp.split(File.pathSeparator)) {
            // A surefire booter jar carries the real class path in its manifest as space-separated
            // file URLs. Each URL is turned back into a file path, and empty pieces from repeated
            // spaces are skipped.
            if (e.endsWith(".jar") && e.contains("surefirebooter")) {
                JarFile jar = new JarFile(e);
                String manifestCp = jar.getManifest().getMainAttributes().getValue("Class-Path");
                jar.close();
                for (String url : manifestCp.split(" ")) {
                    if (url.length() > 0) {
                        entries.add(new File(new URI(url)).getPath());
                    }
                }
            } else {
                entries.add(e);
            }
        }
        return entries;
    }
}
