/*
 * Drives NFMessagingManager end to end against an in-process ActiveMQ broker. start() first sets
 * up the platform library (log appender to JMS, store-and-forward, producer pools), then starts
 * the manager with one producer and one reflectively built consumer on TestQueue. Consumers hand
 * what they receive to the shared RECEIVED queue, which take() drains with a timeout, so each test
 * sends and then waits for exactly what it expects. Later tests start further named apps on
 * dynamic queues, drive the consumer through the JMX monitor bean and the status page, route log4j
 * errors into a queue, and last stop the broker to watch the heartbeat.
 */
package com.netflix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.netflix.library.NFLibraryManager;
import com.netflix.messaging.example.consumer.SimpleConsumer;
import com.netflix.logging.DummyLogger;
import com.netflix.logging.LogManager;
import com.netflix.platform.core.PlatformManager;

/**
 * Messaging against an embedded ActiveMQ broker on loopback. The manager is a process-wide
 * singleton, so the jobs share one start; the heartbeat test stops the broker and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NFMessagingManagerTest {

    /**
     * Shared by every OrdersConsumer instance, including the "again" consumer of a4. Each test
     * takes what it sends, so that leftovers don't turn up in a later take().
     */
    static final LinkedBlockingQueue<Serializable> RECEIVED = new LinkedBlockingQueue<Serializable>();
    /**
     * Filled by the heartbeat listener that d_ registers, with one entry per up/down notification
     * in arrival order.
     */
    static final LinkedBlockingQueue<Boolean> SERVER_UP = new LinkedBlockingQueue<Boolean>();

    /** The consumer the manager builds by reflection from netflix.consumer.orders.className. */
    public static class OrdersConsumer extends ANFConsumer {
        public OrdersConsumer(String name) {
            super(name);
        }

        @Override
        public void processMessage(Serializable object) {
            // LinkedBlockingQueue is thread-safe, so this hands the object over to the test thread
            // blocked in take() or poll().
            RECEIVED.add(object);
        }
    }

    private static BrokerService broker;
    private static String url;
    /**
     * Port of the monitor's HTTP status page, which b2 reads.
     */
    private static int httpPort;

    @BeforeClass
    public static void start() throws Exception {
        broker = new BrokerService();
        // Messages are kept only in memory, so nothing carries over from one test run to the next.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the OS choose a free port; the real port is read back from the connector's
        // URI on the next line.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        url = "tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
        // Binding port 0 and closing the socket at once finds a free port that the messaging
        // monitor can then bind.
        ServerSocket free = new ServerSocket(0);
        httpPort = free.getLocalPort();
        free.close();

        Properties platform = new Properties();
        platform.setProperty(PlatformManager.PROP_COMPONENTS, "MESSAGING");
        // The logging settings below carry the "logging." prefix named here, which keeps the
        // appender's producer list apart from the manager's own netflix.producer.names.
        platform.setProperty("LOGGING.namespace", "logging");
        // the log appender to JMS: NF_ERRORS events (log lines) go as text to their own queue
        platform.setProperty("netflix.environment", "test");
        // NF_ERRORS events get their own queue with String payloads; any other event type goes to
        // the DEFAULT destination, LOG_EVENTS.
        platform.setProperty("logging.netflix.producer.names", "NF_ERRORS");
        platform.setProperty("logging.netflix.producer.NF_ERRORS.destinationName", "dynamicQueues/NF_ERRORS");
        platform.setProperty("logging.netflix.producer.NF_ERRORS.payloadType", "STRING");
        platform.setProperty("logging.netflix.producer.DEFAULT.destinationName", "dynamicQueues/LOG_EVENTS");
        // producers go through store-and-forward (the client SAF stand-in) to the broker
        platform.setProperty("netflix.messaging.saf.dataStoreDir", System.getProperty("java.io.tmpdir") + "/nfmessaging-saf");
        platform.setProperty("netflix.messaging.saf.decryptionKey", "store-key");
        // the general messaging settings every producer pool (the heartbeat's too) starts from
        platform.setProperty("messaging.ResourcePool.growthStrategy.name", "com.netflix.pool.PoolGrower");
        // Each pool starts with one active resource, keeps at least one and may grow to three.
        platform.setProperty("messaging.ResourcePool.initial.numberActiveResources", "1");
        platform.setProperty("messaging.ResourcePool.boundaries.minManagedResources", "1");
        platform.setProperty("messaging.ResourcePool.boundaries.maxManagedResources", "3");
        platform.setProperty("messaging.ResourcePool.idle.vacuumThreadSleep", "60");
        // The platform is initialised here, before NFMessagingManager.start further down, so these
        // settings are already in place when the manager starts.
        NFLibraryManager.initLibrary(PlatformManager.class, platform, true, false);

        Properties p = new Properties();
        // ActiveMQ's JNDI factory resolves names of the form dynamicQueues/NAME to a queue NAME,
        // created on demand. That is why tests read "NF_ERRORS" or "Batch" without the prefix.
        p.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        p.setProperty("java.naming.provider.url", url);
        p.setProperty("netflix.messaging.networkTimeoutInMillis", "10000");
        p.setProperty("netflix.messaging.persistent.transactionTimeoutInMillis", "10000");
        p.setProperty("netflix.messaging.nonPersistent.transactionTimeoutInMillis", "10000");
        // b_ and b3 look the bean up on the platform MBean server under exactly this name.
        p.setProperty("netflix.messaging.registerMBean", "Y");
        p.setProperty("netflix.messaging.mbeanName", "com.netflix.messaging:type=Monitor");
        p.setProperty("netflix.messaging.monitor.httpPort", String.valueOf(httpPort));
        p.setProperty("netflix.messaging.heartBeat", "true");
        // A 100 ms heartbeat lets d_ see the broker loss well within its 20 s poll.
        p.setProperty("netflix.messaging.heartBeatIntervalInMs", "100");
        p.setProperty("netflix.producer.heartBeat.destinationName", "dynamicQueues/HeartBeat");
        p.setProperty("netflix.producer.heartBeat.reBalanceIntervalInMs", "600000");
        // ordersOut and the orders consumer share TestQueue, so each message sent there comes back
        // through OrdersConsumer into RECEIVED.
        p.setProperty("netflix.producer.names", "ordersOut");
        p.setProperty("netflix.producer.ordersOut.destinationName", "TestQueue");
        p.setProperty("netflix.consumer.names", "orders");
        p.setProperty("netflix.consumer.orders.className", OrdersConsumer.class.getName());
        p.setProperty("netflix.consumer.orders.destinationName", "TestQueue");
        // Registered as app "ordersApp"; other tests start further apps under their own names, and
        // a4 stops one of them by name.
        NFMessagingManager.start("ordersApp", p);
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            // Teardown runs in the reverse of the start order: the manager first, then the
            // platform library.
            NFMessagingManager.stop();
            NFLibraryManager.shutdownLibrary(PlatformManager.class);
            // the platform logger shut log4j down; leave a logger with nothing to stop
            LogManager.registerLogger(new DummyLogger(new Properties()));
        } finally {
            // Runs in finally so the broker is stopped even if the shutdown above throws; d_ has
            // normally stopped it already.
            broker.stop();
        }
    }

    /**
     * Collects up to n items, waiting at most 10 s for each one. On a timeout it returns what it
     * has, so a shortfall shows up as a mismatch in the caller's assertEquals rather than a hang:
     * take(4) with three arrivals returns three items after about 10 s.
     */
    private static List<Serializable> take(int n) throws InterruptedException {
        List<Serializable> got = new ArrayList<Serializable>();
        while (got.size() < n) {
            Serializable s = RECEIVED.poll(10, TimeUnit.SECONDS);
            if (s == null) {
                break;
            }
            got.add(s);
        }
        return got;
    }

    @Test
    public void a_sendsSingleNonPersistentAndBatchedMessagesToTheConsumer() throws Exception {
        assertTrue(NFMessagingManager.isRunning());
        NFMessagingManager.sendMessage("TestQueue", "one");
        NFMessagingManager.sendNonPersistentMessage("TestQueue", "two");
        // The batch is sent persistent. Comparing sets ignores the order in which the four
        // messages arrive.
        NFMessagingManager.sendMessages("TestQueue", new ArrayList<Serializable>(Arrays.asList("three", "four")),
                NFMessagingManager.MSG_DEL_MODE_PERSISTENT);
        assertEquals(new HashSet<Serializable>(Arrays.asList("one", "two", "three", "four")),
                new HashSet<Serializable>(take(4)));
    }

    @Test
    public void a2_theExampleConsumerPrintsTheStringsItReceives() throws Exception {
        Properties p = new Properties();
        p.setProperty("netflix.producer.names", "exampleOut");
        p.setProperty("netflix.producer.exampleOut.destinationName", "dynamicQueues/Example");
        p.setProperty("netflix.consumer.names", "SimpleConsumer");
        p.setProperty("netflix.consumer.SimpleConsumer.className", SimpleConsumer.class.getName());
        p.setProperty("netflix.consumer.SimpleConsumer.destinationName", "dynamicQueues/Example");
        // SimpleConsumer reports what it receives only by printing, so standard output is
        // captured.
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // A tee: each byte still reaches the real stdout and is also copied into printed under its
        // lock. The lock is needed because the consumer's thread writes while this thread reads.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                stdout.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        try {
            // A second app on its own dynamic queue; SimpleConsumer prints rather than adding to
            // RECEIVED, so the shared queue is untouched.
            NFMessagingManager.start("example", p);
            NFMessagingManager.sendMessage("dynamicQueues/Example", "New Message: 0");
            long deadline = System.currentTimeMillis() + 10000;
            String out = "";
            // Polls every 50 ms for up to 10 s. The assertion then also requires the "In process
            // message" line directly before the message text.
            while (!out.contains("New Message: 0") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                synchronized (printed) {
                    out = printed.toString("UTF-8");
                }
            }
            assertTrue(out, out.contains("In process message" + System.lineSeparator() + "New Message: 0"));
        } finally {
            // Restores the real stdout even when the assertion fails, so later tests don't print
            // through the capture.
            System.setOut(stdout);
        }
    }

    /** Starts producer app with one queue, runs send, and checks that two messages arrive in deliveryMode. */
    private static void assertTwoArriveIn(int deliveryMode, String app, String queue, Callable<?> send) throws Exception {
        Properties p = new Properties();
        p.setProperty("netflix.producer.names", app + "Out");
        p.setProperty("netflix.producer." + app + "Out.destinationName", "dynamicQueues/" + queue);
        // Starts an app with one producer and no consumer, so only the plain JMS consumer below
        // reads this queue.
        NFMessagingManager.start(app, p);
        // A JMS connection of its own, outside the manager, reads the queue directly and sees the
        // delivery mode each message actually carries.
        javax.jms.Connection c = new org.apache.activemq.ActiveMQConnectionFactory(url).createConnection();
        try {
            c.start();
            javax.jms.Session session = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            // The bare queue name is the same queue the producer's dynamicQueues/ destination
            // resolves to.
            javax.jms.MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
            send.call();
            // Exactly two receives, each waiting up to 10 s. Both must carry deliveryMode, so a
            // batch that changed the mode of either message fails here.
            for (int i = 0; i < 2; i++) {
                javax.jms.Message m = consumer.receive(10000);
                assertTrue(app + " message " + i + " not received", m != null);
                assertEquals(deliveryMode, m.getJMSDeliveryMode());
            }
        } finally {
            // Closing the JMS connection also closes its session and consumer.
            c.close();
        }
    }

    @Test
    public void a3_aPersistentBatchArrivesPersistent() throws Exception {
        // A batch sent with MSG_DEL_MODE_PERSISTENT must reach the broker as JMS PERSISTENT.
        assertTwoArriveIn(javax.jms.DeliveryMode.PERSISTENT, "batch", "Batch", () -> {
            NFMessagingManager.sendMessages("dynamicQueues/Batch", new ArrayList<Serializable>(Arrays.asList("p1", "p2")),
                    NFMessagingManager.MSG_DEL_MODE_PERSISTENT);
            return null;
        });
    }

    @Test
    public void a4_aComponentStoppedAndStartedAgainRunsItsConsumerOnce() throws Exception {
        Properties p = new Properties();
        p.setProperty("netflix.producer.names", "againOut");
        p.setProperty("netflix.producer.againOut.destinationName", "dynamicQueues/Again");
        p.setProperty("netflix.consumer.names", "again");
        p.setProperty("netflix.consumer.again.className", OrdersConsumer.class.getName());
        p.setProperty("netflix.consumer.again.destinationName", "dynamicQueues/Again");
        // Start, stop, then start again under the same app name. The second start must not leave
        // the first run's consumer registered beside the new one.
        NFMessagingManager.start("againApp", p);
        NFMessagingManager.stop("againApp");
        NFMessagingManager.start("againApp", p);
        // getConsumers() maps each consumer name to its list of instances, so a size of 1 means
        // one running instance.
        assertEquals(1, ANFMessagingManager.getConsumers().get("again").size());
        NFMessagingManager.sendMessage("dynamicQueues/Again", "again");
        assertEquals(Collections.singletonList("again"), take(1));
    }

    @Test
    public void a5_aNonPersistentBatchWriterArrivesNonPersistent() throws Exception {
        assertTwoArriveIn(javax.jms.DeliveryMode.NON_PERSISTENT, "writer", "Writer", () -> {
            // The batch size of 2 matches the two messages assertTwoArriveIn waits for.
            // writeMessages casts each message to TextMessage because getMessageType asks for
            // TEXT_MESSAGE.
            NFMessagingManager.sendMessages("dynamicQueues/Writer", new INFBatchMessageWriter() {
                public MessageType getMessageType() {
                    return MessageType.TEXT_MESSAGE;
                }

                public int getBatchSize() {
                    return 2;
                }

                public void writeMessages(ArrayList<javax.jms.Message> messages) {
                    try {
                        for (javax.jms.Message m : messages) {
                            ((javax.jms.TextMessage) m).setText("w");
                        }
                    } catch (javax.jms.JMSException e) {
                        // JMSException is checked and writeMessages declares none, so it is
                        // wrapped.
                        throw new RuntimeException(e);
                    }
                }
            }, NFMessagingManager.MSG_DEL_MODE_NON_PERSISTENT);
            return null;
        });
    }

    @Test
    public void b_aConsumerPausedThroughJmxReceivesNothingUntilResumed() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName monitor = new ObjectName("com.netflix.messaging:type=Monitor");
        // ConsumerData must list the orders consumer, which confirms this is the bean registered
        // from start()'s settings.
        assertTrue(String.valueOf(mbs.getAttribute(monitor, "ConsumerData")).contains("orders"));
        // A JMX invoke picks the operation by its parameter type names; here that is a single
        // String.
        mbs.invoke(monitor, "pauseConsumer", new Object[] {"orders"}, new String[] {String.class.getName()});
        try {
            // a receive already waiting (up to 5 s) still completes; the pause holds from then on
            Thread.sleep(5500);
            NFMessagingManager.sendMessage("TestQueue", "held");
            // While the consumer is paused, nothing may arrive within 1.5 s; poll returns null
            // when nothing came.
            assertEquals(null, RECEIVED.poll(1500, TimeUnit.MILLISECONDS));
        } finally {
            // Resumed in finally so a failed assertion doesn't leave orders paused for the tests
            // that follow.
            mbs.invoke(monitor, "resumeConsumer", new Object[] {"orders"}, new String[] {String.class.getName()});
        }
        // After the resume the held message is delivered, so the pause kept it on the queue rather
        // than dropping it.
        assertEquals(Collections.singletonList("held"), take(1));
    }

    @Test
    public void b2_statusPageListsTheManagerState() throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + httpPort + "/status.html?machinereadable=y").openStream();
        // The \A delimiter makes next() return the whole stream as one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The labels are matched exactly as the page prints them.
        assertTrue(page, page.contains("Counsumer Count"));
        assertTrue(page, page.contains("Register MBean"));
        // the store-and-forward destinations, as the client SAF agent counts them
        assertTrue(page, page.contains("TestQueue"));
    }

    @Test
    public void b3_consumerInstancesResizedThroughJmxRunAndShrinkToTheTarget() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName monitor = new ObjectName("com.netflix.messaging:type=Monitor");
        // The signature selects the (String, int) operation; the 3 below is boxed to Integer and
        // passed to the int parameter.
        String[] signature = new String[] {String.class.getName(), int.class.getName()};
        // The sizes below are read from this same list after resizing through JMX, with no second
        // lookup, so the test relies on it being the manager's own list.
        List<INFMsgConsumer> orders = ANFMessagingManager.getConsumers().get("orders");
        mbs.invoke(monitor, "setNumConsumerCallables", new Object[] {"orders", 3}, signature);
        assertEquals(3, orders.size());
        long deadline = System.currentTimeMillis() + 10000;
        boolean allRunning = false;
        // Waits up to 10 s, checking every 50 ms, for all three instances to report isProcessing.
        // Through the &=, any one instance not yet running keeps allRunning false for that round.
        while (!allRunning && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            allRunning = true;
            for (INFMsgConsumer consumer : orders) {
                allRunning &= ((ANFMsgConsumer) consumer).isProcessing();
            }
        }
        assertTrue("the added instances do not run", allRunning);
        // Shrinking back to one instance must still leave a working consumer: a message sent
        // afterwards has to reach RECEIVED.
        mbs.invoke(monitor, "setNumConsumerCallables", new Object[] {"orders", 1}, signature);
        assertEquals(1, orders.size());
        NFMessagingManager.sendMessage("TestQueue", "after resize");
        assertEquals(Collections.singletonList("after resize"), take(1));
    }

    @Test
    public void c_logLinesGoToTheQueueOfTheirEventType() throws Exception {
        javax.jms.Connection c = new org.apache.activemq.ActiveMQConnectionFactory(url).createConnection();
        try {
            c.start();
            javax.jms.Session session = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            // The bare name of the appender's destination, dynamicQueues/NF_ERRORS.
            javax.jms.MessageConsumer errors = session.createConsumer(session.createQueue("NF_ERRORS"));

            org.apache.log4j.Logger app = org.apache.log4j.Logger.getLogger("orders.app");
            // With additivity off, these events skip the root logger's appenders, so only the
            // appender added here handles them.
            app.setAdditivity(false);
            com.netflix.logging.NFMessageAppender appender = new com.netflix.logging.NFMessageAppender();
            // %m lays out only the message text.
            appender.setLayout(new org.apache.log4j.PatternLayout("%m"));
            app.addAppender(appender);
            // The test expects this error-level line to be sent as an NF_ERRORS event.
            app.error("payment service unreachable");

            javax.jms.Message m = errors.receive(15000);
            // The STRING payload arrives as an ObjectMessage holding a String, which explains the
            // instanceof check and the cast. A null after 15 s also fails here.
            assertTrue("no log line reached the queue", m instanceof javax.jms.ObjectMessage);
            String text = (String) ((javax.jms.ObjectMessage) m).getObject();
            // The text carries key=value fields, among them the message and the logger name.
            assertTrue(text, text.contains("MESSAGE_PREFIX=payment service unreachable"));
            assertTrue(text, text.contains("LOGGING_CLASS=orders.app"));
        } finally {
            c.close();
        }
    }

    @Test
    public void d_heartBeatTellsListenersWhenTheBrokerGoesDown() throws Exception {
        // Records each up/down change the heartbeat reports for the naming URL this listener
        // returns.
        JMSHeartBeatManager.register(new JMSHeartBeatManager.JMSServerStatusChangeListener() {
            public void notifyChange(boolean up) {
                SERVER_UP.add(up);
            }

            public String getJNDINamingFactory() {
                return "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
            }

            public String getJNDIUrl() {
                return url;
            }

            public String getLogicalName() {
                return "ordersOut";
            }
        });
        // A first notification of false is skipped and the next one must be true; a second false
        // fails the assertion.
        Boolean up = SERVER_UP.poll(10, TimeUnit.SECONDS);
        if (Boolean.FALSE.equals(up)) {
            up = SERVER_UP.poll(10, TimeUnit.SECONDS);
        }
        assertEquals(Boolean.TRUE, up);
        assertTrue(JMSHeartBeatManager.isJMSServerUp(url));

        // Waits until the broker is fully stopped, so the false below comes from a real outage.
        broker.stop();
        broker.waitUntilStopped();
        assertEquals(Boolean.FALSE, SERVER_UP.poll(20, TimeUnit.SECONDS));
        assertFalse(JMSHeartBeatManager.isJMSServerUp(url));
        // the consumer takes the lost broker for a network error: it sleeps 5 s before each new try
        MonitorData orders = NFMessagingManager.getJMSInstance().consumerESBHandles.get("orders").monitorData;
        int errors = orders.totalErrorCount.get();
        Thread.sleep(2000);
        // At most one new error in 2 s: with a 5 s sleep after each failed try, more errors would
        // mean the consumer retries without waiting.
        assertTrue(errors + " then " + orders.totalErrorCount.get(), orders.totalErrorCount.get() - errors <= 1);
    }
}
