/*
 * Tests the build helpers against temporary jars and fresh Ant projects. ManifestReader.main is
 * run with standard output captured. BuildHelperTask is configured with a command and writes its
 * answer to the project property "out". SetLogLevelTask pushes a quieter logger level and pops it
 * back. Each check builds its own Project, so one task's output property cannot leak into the
 * next.
 */
package com.netflix.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.NoBannerLogger;
import org.apache.tools.ant.Project;
import org.junit.Test;

public class BuildToolsTest {

    /** A jar with Implementation-Version 2.3.1 and one class file of major version 52. */
    private static File makeJar() throws Exception {
        // deleteOnExit removes the temporary jar when the JVM exits, because the tests never
        // delete it themselves.
        File jar = File.createTempFile("manifest", ".jar");
        jar.deleteOnExit();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2.3.1");
        mf.getMainAttributes().putValue("Built-By", "tester");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
        out.putNextEntry(new JarEntry("a/B.class"));
        // A class file header: the magic number, then minor version 0 and major version 52 as
        // big-endian 16-bit values.
        out.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 52});
        out.closeEntry();
        // A non-class entry, which must not change the reported class version.
        out.putNextEntry(new JarEntry("a/readme.txt"));
        out.write("text".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return jar;
    }

    /** A jar holding one class file of each of the given major versions. */
    private static File makeClassJar(int... majors) throws Exception {
        File jar = File.createTempFile("classes", ".jar");
        jar.deleteOnExit();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (int major : majors) {
            out.putNextEntry(new JarEntry("a/C" + major + ".class"));
            // The (byte) cast keeps majors up to 127 exact, and putting the major in the entry
            // name keeps each entry name distinct.
            out.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, (byte) major});
            out.closeEntry();
        }
        out.close();
        return jar;
    }

    private static String runMain(String... args) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on so that everything main prints is in the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            ManifestReader.main(args);
        } finally {
            System.setOut(saved);
        }
        return buf.toString();
    }

    @Test
    public void manifestReaderMainPrintsManifestOrNamedAttributesAndClassVersions() throws Exception {
        File jar = makeJar();
        String all = runMain(jar.getPath());
        assertTrue(all, all.contains("Implementation-Version: 2.3.1"));
        assertTrue(all, all.contains("Built-By: tester"));
        assertTrue(all, all.contains("Class-Version: 52"));

        String some = runMain(jar.getPath(), "Built-By", "Missing-Attr");
        // When attribute names are given, each value is printed alone on its line, an absent one
        // as null, followed by the class-version line. Carriage returns are stripped so the check
        // holds with any line separator.
        assertEquals("tester\nnull\nClass-Version: 52\n", some.replace("\r", ""));
    }

    @Test
    public void manifestReaderMainOnAMissingFilePrintsNoEntries() throws Exception {
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-manifest-test.jar");
        // A missing jar is not an error; main prints a fixed message instead.
        assertEquals("No Manifest Entries\n", runMain(missing.getPath()).replace("\r", ""));
    }

    private static Project project() {
        Project p = new Project();
        // init loads Ant's default tasks and types before any task is attached.
        p.init();
        return p;
    }

    private static BuildHelperTask task(Project p, String command) {
        BuildHelperTask t = new BuildHelperTask();
        t.setProject(p);
        t.setCommand(command);
        // Every command writes its result into the property named "out".
        t.setOutputProperty("out");
        return t;
    }

    @Test
    public void buildHelperTaskReadsTheJarAndComputesVersions() throws Exception {
        File jar = makeJar();
        Project p = project();
        BuildHelperTask t = task(p, BuildHelperTask.CMD_CURRENT_VERSION);
        t.setInputJar(jar.getPath());
        t.execute();
        assertEquals("2.3.1", p.getProperty("out"));

        p = project();
        t = task(p, BuildHelperTask.CMD_GET_CLASS_VERSIONS);
        t.setInputJar(jar.getPath());
        t.execute();
        assertEquals("52", p.getProperty("out"));

        p = project();
        t = task(p, BuildHelperTask.CMD_NEXT_VERSION);
        t.setVersion("1.4.9.3");
        t.execute();
        assertEquals("1.5.0.0", p.getProperty("out"));

        // version and version2 name properties here: an internal version above the release
        // stays, otherwise the release is bumped.
        p = project();
        p.setProperty("int", "1.10");
        p.setProperty("rel", "1.9");
        t = task(p, BuildHelperTask.CMD_NEXT_VERSION2);
        t.setVersion("int");
        t.setVersion2("rel");
        t.execute();
        // 1.10 is above 1.9 because segments compare as numbers, not as strings, so the internal
        // version is kept.
        assertEquals("1.10", p.getProperty("out"));
        p = project();
        p.setProperty("int", "1.9");
        p.setProperty("rel", "1.9");
        t = task(p, BuildHelperTask.CMD_NEXT_VERSION2);
        t.setVersion("int");
        t.setVersion2("rel");
        t.execute();
        // When the internal version equals the release, the release 1.9 is bumped instead, giving
        // 1.10.
        assertEquals("1.10", p.getProperty("out"));

        p = project();
        t = task(p, BuildHelperTask.CMD_GREATER_VERSION);
        t.setVersion("2.10.1");
        t.setVersion2("2.9.7");
        t.execute();
        // Numeric comparison again: 10 beats 9 in the second segment, even though "2.9.7" sorts
        // higher as a string.
        assertEquals("2.10.1", p.getProperty("out"));
    }

    @Test
    public void classVersionsOfAJarWithSeveralAreTheHighest() throws Exception {
        Project p = project();
        BuildHelperTask t = task(p, BuildHelperTask.CMD_GET_CLASS_VERSIONS);
        t.setInputJar(makeClassJar(52, 50).getPath());
        t.execute();
        // With classes of majors 52 and 50, only the highest, 52, is reported.
        assertEquals("52", p.getProperty("out"));
    }

    @Test
    public void buildHelperTaskRejectsMissingAttributesAndBadVersions() {
        BuildHelperTask t = task(project(), BuildHelperTask.CMD_NEXT_VERSION);
        try {
            t.execute();
            fail("version is required");
        } catch (RuntimeException expected) {
            // Each failure is recognised by a phrase in its message, so rewording those messages
            // breaks these checks.
            assertTrue(expected.getMessage().contains("'version'"));
        }
        t.setVersion("7");
        try {
            t.execute();
            fail("one segment is not a version");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("major.minor"));
        }
        t.setVersion("1.2");
        // 1.2 has only two segments, so position 3 lies past them.
        t.setPosition("3");
        try {
            t.execute();
            fail("position past the segments");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("position"));
        }
        BuildHelperTask g = task(project(), BuildHelperTask.CMD_GREATER_VERSION);
        g.setVersion("1.2");
        // 1.2 and 1.2.3 have different segment counts, and the comparison refuses them rather than
        // returning either one.
        g.setVersion2("1.2.3");
        try {
            g.execute();
            fail("versions of different forms");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("same form"));
        }
    }

    @Test
    public void setLogLevelTaskPushesAndPopsTheLoggerLevel() {
        pushAndPopLevel(new DefaultLogger());
    }

    @Test
    public void setLogLevelTaskReadsTheLevelOfALoggerSubclass() {
        // NoBannerLogger extends DefaultLogger, so the task has to find the current level on the
        // subclass as well.
        pushAndPopLevel(new NoBannerLogger());
    }

    private void pushAndPopLevel(DefaultLogger logger) {
        Project p = project();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        logger.setOutputPrintStream(new PrintStream(buf, true));
        logger.setErrorPrintStream(new PrintStream(buf, true));
        // Starting at INFO means the warning level pushed below visibly hides an INFO message.
        logger.setMessageOutputLevel(Project.MSG_INFO);
        p.addBuildListener(logger);

        SetLogLevelTask push = new SetLogLevelTask();
        push.setProject(p);
        // Pushing "warning" saves INFO and limits output to warnings and worse until a POP.
        push.setLevel("warning");
        push.execute();
        p.log("hidden info", Project.MSG_INFO);
        p.log("shown warning", Project.MSG_WARN);

        SetLogLevelTask pop = new SetLogLevelTask();
        pop.setProject(p);
        pop.setLevel("POP");
        // POP restores the saved INFO level, so the later info message appears.
        pop.execute();
        p.log("shown info", Project.MSG_INFO);

        String out = buf.toString();
        assertFalse(out, out.contains("hidden info"));
        assertTrue(out, out.contains("shown warning"));
        assertTrue(out, out.contains("shown info"));

        try {
            // The one saved level has already been popped, so a second POP fails with a
            // BuildException.
            pop.execute();
            fail("nothing left to pop");
        } catch (org.apache.tools.ant.BuildException expected) {
            assertTrue(expected.getMessage().contains("nothing to POP"));
        }
    }
}
