/*
 * Takes the in-memory SQS messaging service through one queue's lifecycle: single and batched
 * sends, receiving, the one-second visibility timeout that hides received messages, and single and
 * batch deletion.
 */
package com.netflix.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.netflix.aws.sqs.SQSManager;
import com.netflix.config.ConfigurationManager;
import com.netflix.platform.messaging.IMessagingQueue;
import com.netflix.platform.messaging.IMessagingService;
import com.netflix.platform.messaging.IReceivedMessage;

public class SQSTest {

    @Test
    public void sentMessagesAreReceivedOnceUntilTheirVisibilityTimesOutAndDeletedForGood() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("netflix.aws.clients.inMemory", "true");
        IMessagingService service = SQSManager.getSQSManager().getSQSMessagingService();
        Properties attributes = new Properties();
        attributes.setProperty("VisibilityTimeout", "1");
        // A visibility timeout of 1 second lets the test wait just over it (1100 ms) for an
        // undeleted message to come back.
        service.setQueueAttributes(attributes);

        service.sendMessage("orders", "one");
        List<String> ids = service.sendMessageBatch("orders", Arrays.asList("two", "three"));
        assertEquals(2, ids.size());
        IMessagingQueue queue = service.getOrCreateQueue("orders");
        assertEquals(3, queue.getDepth());

        List<IReceivedMessage> received = queue.receiveMessages(10);
        assertEquals(3, received.size());
        assertEquals("one", received.get(0).getMessageBody());
        // All three messages are now invisible, so an immediate second receive finds nothing.
        assertTrue(queue.receiveMessages(10).isEmpty());

        queue.deleteMessage(received.get(0));
        // An empty result means no entry of the batch failed, and subList(1, 2) deletes only
        // "two".
        assertTrue(queue.deleteMessageBatch(received.subList(1, 2)).isEmpty());
        // the one not deleted comes back once its visibility timeout is over
        Thread.sleep(1100);
        received = queue.receiveMessages(10);
        assertEquals(1, received.size());
        assertEquals("three", received.get(0).getMessageBody());
        // a handle that was deleted is refused in a batch
        assertEquals(1, queue.deleteMessageBatch(Arrays.<IReceivedMessage>asList(received.get(0), received.get(0))).size());
    }
}
