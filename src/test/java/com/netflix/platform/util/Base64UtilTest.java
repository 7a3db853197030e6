/*
 * Checks the codec two ways: by running its main with standard output captured and searched for
 * the messages it prints, and by pinning the URL-safe dotted form of one byte array against its
 * standard form.
 */
package com.netflix.platform.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

public class Base64UtilTest {

    @Test
    public void mainVerifiesPlainAndDottedRoundTrips() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            Base64Util.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = captured.toString("UTF-8");
        Assert.assertTrue(printed, printed.contains("decoded:0ACSA61R2PSDRQMPXM02"));
        Assert.assertTrue(printed, printed.contains("Successfully verified encoding of dotted-encoded form"));
        Assert.assertTrue(printed, printed.contains("Longer dotted-encoded form decodes correctly"));
        Assert.assertFalse(printed, printed.contains("BUG"));
    }

    @Test
    public void urlSafeFormUsesNoPlusSlashOrEquals() {
        // Example: 0xfb 0xff 0xbf split into the six-bit groups 62, 63, 62, 63, written '+/+/' in
        // the standard alphabet and '-_-_' in the URL-safe one. The lone 0x01 gives 'AQ' plus two
        // pad characters, '==' or '..'.
        byte[] data = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf, 0x01};
        String dotted = Base64Util.encode(data, true);
        Assert.assertEquals("-_-_AQ..", dotted);
        Assert.assertArrayEquals(data, Base64Util.decodeToByteArray(dotted));
        Assert.assertEquals("+/+/AQ==", Base64Util.encode(data));
    }
}
