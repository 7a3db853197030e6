package com.netflix.logging;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.netflix.aws.sqs.SQSManager;
import com.netflix.library.NFLibraryManager;
import com.netflix.platform.core.PlatformManager;
import com.netflix.platform.messaging.IMessagingQueue;
import com.netflix.platform.messaging.IReceivedMessage;

/**
 * A cloud instance (its own JVM: the messaging manager is chosen once per JVM): the platform
 * starts with its SQS component on the in-memory SQS client, a line is logged through
 * SQSMessageAppender, and what reaches the NF_ERRORS queue is printed as "RECEIVED body".
 */
public class SQSAppenderLauncher {

    public static void main(String[] args) throws Exception {
        System.setProperty("netflix.datacenter", "cloud");
        System.setProperty("netflix.aws.clients.inMemory", "true");
        Properties platform = new Properties();
        platform.setProperty(PlatformManager.PROP_COMPONENTS, "SQS");
        platform.setProperty("LOGGING.namespace", "logging");
        platform.setProperty("netflix.environment", "test");
        // the messaging settings read the provider's network errors even when SQS carries the messages
        platform.setProperty("logging.java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        platform.setProperty("logging.netflix.producer.names", "NF_ERRORS");
        platform.setProperty("logging.netflix.producer.NF_ERRORS.destinationName", "nf-errors");
        platform.setProperty("logging.netflix.producer.NF_ERRORS.payloadType", "STRING");
        platform.setProperty("logging.netflix.producer.DEFAULT.destinationName", "log-events");
        NFLibraryManager.initLibrary(PlatformManager.class, platform, true, false);

        Logger app = Logger.getLogger("orders.app");
        app.setAdditivity(false);
        SQSMessageAppender appender = new SQSMessageAppender();
        appender.setLayout(new PatternLayout("%m"));
        app.addAppender(appender);
        app.error("payment service unreachable");

        IMessagingQueue queue = SQSManager.getSQSManager().getSQSMessagingService().getOrCreateQueue("nf-errors");
        long deadline = System.currentTimeMillis() + 15000;
        int received = 0;
        while (received == 0 && System.currentTimeMillis() < deadline) {
            List<IReceivedMessage> messages = queue.receiveMessages(10);
            for (IReceivedMessage m : messages) {
                System.out.println("RECEIVED " + m.getMessageBody());
                received++;
            }
            Thread.sleep(200);
        }
        System.exit(received > 0 ? 0 : 1);
    }
}
