/*
 * Runs DefaultCountryGeoGen in a child JVM against a loopback GeoLookupServer that knows only the
 * AU and GB ranges, passing the SaaS URL as a system property and a CSV of ranges as the argument.
 * The child runs in a temporary folder, so the table it writes lands there and is read back once
 * the process has exited with 0.
 */
package com.netflix.geoclient.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netflix.geoservice.GeoDatabase;
import com.netflix.geoservice.GeoLookupServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tool reads a range dump, asks the SaaS lookup for one address of each country, and writes the
 * rows of the default geo data table.
 */
public class DefaultCountryGeoGenTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void writesOneRowPerCountryTheLookupConfirms() throws Exception {
        File csv = dir.newFile("ranges.csv");
        Files.write(csv.toPath(), Arrays.asList(
                "16777216,16777471,AU",          // 1.0.0.0-1.0.0.255
                "\"bad\",1,FR",                  // not a number: printed and skipped
                "151587072,151587327,GB",        // 9.9.9.0-9.9.9.255
                "50331648,50331903,FR"),         // 3.0.0.0-3.0.0.255, unknown to the lookup
                StandardCharsets.US_ASCII);
        // Ranges are given as decimal start and end strings; FR is absent, so the lookup cannot
        // confirm that country.
        GeoDatabase db = new GeoDatabase();
        db.addRange("16777216", "16777471", "AU");
        db.addRange("151587072", "151587327", "GB");
        GeoLookupServer server = new GeoLookupServer(db, 0, 0, 0);
        try {
            // Prefers the class path Surefire records for the tests, falling back to this JVM's
            // own.
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // The child uses this JVM's java binary with a capped heap, and its output goes to a
            // file rather than a pipe nobody reads, so it cannot block on a full buffer.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Xmx64m", "-cp", cp,
                    "-Dnetflix.geoclient.edgesuite.url=http://127.0.0.1:" + server.getHttpPort() + "/",
                    DefaultCountryGeoGen.class.getName(), csv.getPath())
                    .directory(dir.getRoot()).redirectErrorStream(true)
                    .redirectOutput(dir.newFile("out.txt")).start();
            // waitFor returns false if the minute passes; exit value 0 shows the unparsable row
            // did not stop the tool.
            assertTrue("tool finished", p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            server.close();
        }
        String table = new String(Files.readAllBytes(new File(dir.getRoot(), "country_geodata.txt").toPath()),
                StandardCharsets.US_ASCII);
        assertTrue(table, table.contains("{\"AU\",\"1.0.0.1\",\"") && table.contains("country_code=AU"));
        assertTrue(table, table.contains("{\"GB\",\"9.9.9.1\",\"") && table.contains("country_code=GB"));
        // FR appears twice, in the unparsable row and in the unknown range, and neither may yield
        // a row.
        assertFalse(table, table.contains("\"FR\""));
        assertTrue(table.trim().endsWith("};"));
    }
}
