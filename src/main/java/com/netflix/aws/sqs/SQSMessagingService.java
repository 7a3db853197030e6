/*
 * Implements the platform messaging service over one SQS client. Queues are looked up by name
 * through getOrCreateQueue, which creates the queue in SQS with the current default queue
 * attributes and caches its SQSQueue; every send, delete and listing goes through that cache.
 * Status moves from UNTOUCHED to INITIALIZED on initComponent and to SHUTDOWN on
 * shutdownComponent, which also empties the cache and shuts the client down.
 */
package com.netflix.aws.sqs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.netflix.platform.components.ComponentException;
import com.netflix.platform.messaging.IMessage;
import com.netflix.platform.messaging.IMessagingQueue;
import com.netflix.platform.messaging.IMessagingService;
import com.netflix.platform.messaging.MessagingException;

/**
 * The messaging service over SQS: queues by name (created on first use with the service's
 * default queue attributes), sending by queue name.
 */
public class SQSMessagingService implements IMessagingService {

    private final AmazonSQS sqs;
    private final ConcurrentMap<String, SQSQueue> queues = new ConcurrentHashMap<String, SQSQueue>();
    private volatile Properties properties = new Properties();
    /**
     * These defaults apply only when a queue is first cached; replacing them later leaves cached
     * queues as they are.
     */
    private volatile Properties queueAttributes = new Properties();
    private volatile Status status = Status.UNTOUCHED;

    public SQSMessagingService(AmazonSQS sqs) {
        this.sqs = sqs;
    }

    @Override
    public void initComponent() throws ComponentException {
        status = Status.INITIALIZED;
    }

    @Override
    public void shutdownComponent() throws ComponentException {
        queues.clear();
        sqs.shutdown();
        status = Status.SHUTDOWN;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getName() {
        return "SQS";
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public void setProperties(Properties props) throws ComponentException {
        this.properties = props;
    }

    @Override
    public IMessagingQueue getOrCreateQueue(String queueName) throws MessagingException {
        SQSQueue queue = queues.get(queueName);
        if (queue == null) {
            Map<String, String> attributes = new HashMap<String, String>();
            for (String name : queueAttributes.stringPropertyNames()) {
                attributes.put(name, queueAttributes.getProperty(name));
            }
            try {
                // createQueue is called to learn the URL whether or not the queue already exists.
                // When two threads race, putIfAbsent keeps the first SQSQueue, and both return it
                // after the re-read.
                String url = sqs.createQueue(new CreateQueueRequest(queueName).withAttributes(attributes)).getQueueUrl();
                queues.putIfAbsent(queueName, new SQSQueue(sqs, queueName, url));
            } catch (AmazonClientException e) {
                throw new MessagingException("could not create queue " + queueName, e);
            }
            queue = queues.get(queueName);
        }
        return queue;
    }

    @Override
    public void uncacheQueueObject(String queueName) throws MessagingException {
        queues.remove(queueName);
    }

    @Override
    public void deleteQueue(String queueName) throws MessagingException {
        // A queue not cached yet is looked up, or created, only to get its URL for the delete.
        SQSQueue queue = (SQSQueue) getOrCreateQueue(queueName);
        try {
            sqs.deleteQueue(new DeleteQueueRequest(queue.getQueueUrl()));
        } catch (AmazonClientException e) {
            throw new MessagingException("could not delete queue " + queueName, e);
        }
        // Dropping the cache entry after the delete makes the next use create the queue again
        // instead of using the old URL.
        uncacheQueueObject(queueName);
    }

    @Override
    public List<IMessagingQueue> listQueues(String queue) throws MessagingException {
        List<IMessagingQueue> list = new ArrayList<IMessagingQueue>();
        try {
            for (String url : sqs.listQueues(new ListQueuesRequest(queue)).getQueueUrls()) {
                // The argument is a name prefix. Each queue name is the last path segment of its
                // URL, and each queue is returned from the cache, being created there if needed.
                list.add(getOrCreateQueue(url.substring(url.lastIndexOf('/') + 1)));
            }
        } catch (AmazonClientException e) {
            throw new MessagingException("could not list queues " + queue, e);
        }
        return list;
    }

    @Override
    public void setQueueAttributes(Properties props) throws MessagingException {
        this.queueAttributes = props;
    }

    @Override
    public Properties getQueueAttributes() throws MessagingException {
        return queueAttributes;
    }

    @Override
    public String sendMessage(String queueName, String message) throws MessagingException {
        return getOrCreateQueue(queueName).sendMessage(new SQSMessage(message));
    }

    @Override
    public List<String> sendMessageBatch(String queueName, List<String> messageList) throws MessagingException {
        List<IMessage> messages = new ArrayList<IMessage>();
        for (String message : messageList) {
            messages.add(new SQSMessage(message));
        }
        // Ids are those of the sent messages in input order, set on each SQSMessage by the queue.
        // Failed ones are skipped by identity, since SQSMessage does not override equals. For 12
        // messages with one failure, the list holds 11 ids.
        List<IMessage> failed = getOrCreateQueue(queueName).sendMessageBatch(messages);
        List<String> ids = new ArrayList<String>();
        for (IMessage message : messages) {
            if (!failed.contains(message)) {
                ids.add(((SQSMessage) message).getMessageId());
            }
        }
        return ids;
    }
}
