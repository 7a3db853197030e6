/*
 * Writes two properties to a temporary file, runs `TypedProperties.main` on its path with stdout
 * captured, and checks that the output names the file and shows both key=value pairs.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class TypedPropertiesMainTest {

    @Test
    public void mainDumpsTheGivenFile() throws Exception {
        File file = File.createTempFile("typed", ".properties");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("server.port=8123\nserver.name=alpha\n");
        // Closed before main runs so the text is flushed to disk.
        writer.close();

        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            TypedProperties.main(new String[] {file.getPath()});
        } finally {
            // Restored in finally so a throwing main still leaves `System.out` intact for later
            // tests.
            System.setOut(saved);
        }
        String printed = out.toString();
        assertTrue(printed, printed.contains("Loading properties from: " + file.getPath()));
        assertTrue(printed, printed.contains("server.port=8123"));
        assertTrue(printed, printed.contains("server.name=alpha"));
    }
}
