/*
 * Exercises `LogManager` against temporary directories. Each test initialises it with a file path
 * or pattern, a level and a root logger name, logs through child and root loggers, and calls stop
 * before reading the files back. The assertions cover the comma-separated line format, level
 * filtering and level changes, the exception layout, that a second initialise writes only to the
 * new file, and that a rotation size bounds one file's length.
 */
package com.netflix.sysutil.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Test;

public class FileLogManagerTest {

    @Test
    public void loggersWriteCommaSeparatedLinesToTheFileAtTheSetLevel() throws Exception {
        File dir = Files.createTempDirectory("filelog").toFile();
        // In a `java.util.logging` `FileHandler` pattern, %g is replaced by the rotation
        // generation, so the first file is app0.log.
        String pattern = new File(dir, "app%g.log").getPath();
        // `1 << 20` is 1048576 bytes with 2 files, the figures the initialisation line must
        // report.
        Logger root = LogManager.initialise(pattern, "fine", "fdtest.app", 1 << 20, 2);
        assertTrue(LogManager.isInitialised());
        assertEquals("FINE", LogManager.getLoggingLevel());
        Logger child = LogManager.getSpecificLogger("fdtest.app.child");
        child.fine("visible, with a comma");
        // `setLoggingLevel` returns the name of the level it applied.
        assertEquals("WARNING", LogManager.setLoggingLevel("warning"));
        child.info("hidden info");
        LogManager.logException(child, "while loading", new IllegalStateException("outer", new RuntimeException("inner")));
        // "verbose" is applied as INFO, according to the returned name.
        assertEquals("INFO", LogManager.setLoggingLevel("verbose"));
        root.info("root again");
        LogManager.stop();

        String text = new String(Files.readAllBytes(new File(dir, "app0.log").toPath()), StandardCharsets.UTF_8);
        // The first line must be the level-set message, laid out as date-time, level, a number,
        // Class.method and the message, separated by commas.
        assertTrue(text, text.matches("(?s)\\d\\d/\\d\\d/\\d{4}-\\d\\d:\\d\\d:\\d\\d,INFO,\\d+,LogManager.setLoggingLevel,Logging level for logger fdtest.app has been set to FINE\n.*"));
        // A message containing commas is wrapped in double quotes, so its commas do not add
        // fields.
        assertTrue(text, text.contains(",LogManager.initialise,\"LogManager initialized - with limit as 1048576, file count as 2, and level as FINE\"\n"));
        assertTrue(text, text.contains(",FINE,") && text.contains(",FileLogManagerTest.loggersWriteCommaSeparatedLinesToTheFileAtTheSetLevel,\"visible, with a comma\"\n"));
        assertFalse(text, text.contains("hidden info"));
        // The exception entry lists the given message, then each message down the cause chain,
        // outer before inner.
        assertTrue(text, text.contains(",SEVERE,") && text.contains("EXCEPTION -- EXCEPTION -- EXCEPTION:\nwhile loading\nouter\ninner\n"));
        assertTrue(text, text.contains(",root again\n"));
    }

    @Test
    public void initialisingAgainWritesOnlyToTheNewFile() throws Exception {
        File dir = Files.createTempDirectory("filelog").toFile();
        // The four-argument form is given `DEFAULT_ROTATION_SIZE` as its size.
        LogManager.initialise(new File(dir, "first.log").getPath(), "INFO", "fdtest.app", LogManager.DEFAULT_ROTATION_SIZE);
        Logger root = LogManager.initialise(new File(dir, "second.log").getPath(), "INFO", "fdtest.app", LogManager.DEFAULT_ROTATION_SIZE);
        root.info("after the second start");
        LogManager.stop();

        String first = new String(Files.readAllBytes(new File(dir, "first.log").toPath()), StandardCharsets.UTF_8);
        String second = new String(Files.readAllBytes(new File(dir, "second.log").toPath()), StandardCharsets.UTF_8);
        // After initialise runs again, nothing more may be written to first.log.
        assertFalse(first, first.contains("after the second start"));
        assertTrue(second, second.contains(",after the second start\n"));
    }

    @Test
    public void theFourArgumentStartRotatesAtTheGivenSize() throws Exception {
        File dir = Files.createTempDirectory("filelog").toFile();
        File log = new File(dir, "small.log");
        // A rotation size of 2000 bytes for a single file name.
        Logger root = LogManager.initialise(log.getPath(), "INFO", "fdtest.app", 2000);
        for (int i = 0; i < 100; i++) {
            root.info("line " + i + " of a log that must not outgrow its rotation size");
        }
        LogManager.stop();

        // 100 lines, each over 50 bytes, add up to more than 2000 bytes, so a file under that size
        // shows rotation took place.
        assertTrue(log.length() + " bytes", log.length() < 2000);
    }
}
