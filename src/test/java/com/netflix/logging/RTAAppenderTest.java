/*
 * Acts as the bus with a loopback UDP socket whose address is passed to RTAAppender through system
 * properties. It checks that the appender pings the bus, takes a request for "login" events, and
 * then sends only events that match it. The second test checks a request pattern containing
 * parentheses against RTA keys directly through RTARequestHandler.
 */
package com.netflix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.junit.Test;

import com.netflix.logging.messaging.EventAttribute;

public class RTAAppenderTest {

    private static String receive(DatagramSocket socket, DatagramPacket[] from) throws Exception {
        // A 2000-byte buffer; a longer datagram would be cut to this length.
        byte[] buf = new byte[2000];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        // The packet is passed out through from[0] so the caller can reply to the sender's
        // address.
        from[0] = p;
        return new String(p.getData(), 0, p.getLength(), "UTF-8");
    }

    @Test
    public void registersWithTheBusAndSendsOnlyEventsItWasAskedFor() throws Exception {
        DatagramSocket bus = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        bus.setSoTimeout(10000);
        try {
            System.setProperty("netflix.logging.rtabHost", "127.0.0.1");
            System.setProperty("netflix.logging.rtabPort", String.valueOf(bus.getLocalPort()));
            // Port 0 lets the appender's socket take any free port; the bus learns it from the
            // source address of the ping.
            System.setProperty("netflix.logging.rtaAppenderPort", "0");

            RTAAppender appender = new RTAAppender();
            Logger logger = Logger.getLogger("rta.test");
            logger.setAdditivity(false);
            logger.addAppender(appender);

            // the appender registers with a ping from its own socket
            DatagramPacket[] from = new DatagramPacket[1];
            String ping = receive(bus, from);
            assertTrue(ping, ping.startsWith("p~"));

            // the bus asks for "login" events from any server
            byte[] request = "LoginEvent~login~*~~".getBytes("UTF-8");
            // The request goes to the ping's source address, which is the appender's own socket.
            bus.send(new DatagramPacket(request, request.length, from[0].getSocketAddress()));

            HashMap<Object, Object> other = new HashMap<Object, Object>();
            other.put(EventAttribute.EVENT_TYPE, "LoginEvent");
            // This key begins with "logout", not "login", so the request should not select it; the
            // check on "logout" below confirms it never arrives.
            other.put(RTARequestHandler.RTA_KEY, "logout~web1~~");
            HashMap<Object, Object> wanted = new HashMap<Object, Object>();
            wanted.put(EventAttribute.EVENT_TYPE, "LoginEvent");
            wanted.put(RTARequestHandler.RTA_KEY, "login~web1~~");
            wanted.put("customer", "c42");

            // the request is handled on the appender's receiver threads: retry until it is cached
            String got = null;
            long deadline = System.currentTimeMillis() + 10000;
            // The short timeout makes each round log both events again until the request has been
            // cached, within the 10 s deadline.
            bus.setSoTimeout(300);
            while (got == null && System.currentTimeMillis() < deadline) {
                logger.info(other);
                logger.info(wanted);
                try {
                    String s;
                    do {
                        s = receive(bus, from);
                    } while (s.startsWith("p~"));
                    got = s;
                } catch (SocketTimeoutException notYet) {
                }
            }
            assertTrue("no event reached the bus", got != null);
            assertTrue(got, got.contains("customer=c42"));
            // In the sent text "~" appears escaped as "\~", so the key reads login\~web1.
            assertTrue(got, got.contains("RTA_KEY=login\\~web1"));
            assertEquals(-1, got.indexOf("logout"));
            appender.cleanUp();
        } finally {
            bus.close();
        }
    }

    @Test
    public void aRequestedNameWithParenthesesMatchesOnlyItsOwnEvents() {
        RTARequestHandler handler = new RTARequestHandler();
        handler.ccRTARequestIfServerMatches(RTARequestHandler.getRTATokenMap("LoginEvent~login(v2)~*~~", true));
        HashMap<Object, Object> event = new HashMap<Object, Object>();
        event.put(RTARequestHandler.RTA_KEY, "login(v2)~web1~~");
        assertTrue(handler.matchesAtleastOneRTARequestPattern(event));
        // Read as a regex group, "login(v2)" would match "loginv2"; the false result shows the
        // parentheses are matched literally.
        event.put(RTARequestHandler.RTA_KEY, "loginv2~web1~~");
        assertFalse(handler.matchesAtleastOneRTARequestPattern(event));
    }
}
