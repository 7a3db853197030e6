/*
 * Sends mail through MailNotifier to an in-memory SMTP server on a free loopback port. The mailer
 * is pointed at that port through the mail.smtp.port system property, which is restored after each
 * test.
 */
package com.netflix.mailutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailNotifierTest {

    private GreenMail smtp;
    private String oldPort;

    @Before
    public void start() {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // Saved so that stop() can restore the old value or clear it, leaving other tests in the
        // JVM unaffected.
        oldPort = System.getProperty("mail.smtp.port");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @After
    public void stop() {
        smtp.stop();
        if (oldPort == null) {
            System.clearProperty("mail.smtp.port");
        } else {
            System.setProperty("mail.smtp.port", oldPort);
        }
    }

    @Test
    public void sendsHtmlMailToEveryRecipient() throws Exception {
        // A comma-separated recipient list; the server is expected to receive one message per
        // address, two here.
        MailNotifier.sendMessage("127.0.0.1", "alerts@example.com", "a@example.com, b@example.com",
                "Queue down", "<b>queue</b> is down");
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("Queue down", got[0].getSubject());
        // Checked by prefix because a charset parameter may follow the HTML content type.
        assertTrue(got[0].getContentType().startsWith("text/html"));
        assertEquals("<b>queue</b> is down", String.valueOf(got[0].getContent()).trim());
    }
}
