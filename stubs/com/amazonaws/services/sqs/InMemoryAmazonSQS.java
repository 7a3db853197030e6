/*
 * Stand-in for the SQS service: an AWS SDK SQS client whose queues live in this JVM (shared by
 * all instances), with delays, visibility timeouts and receipt handles, for the calls the
 * platform makes. Chosen by netflix.aws.clients.inMemory=true.
 */
package com.amazonaws.services.sqs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchRequest;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchResult;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchResultEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityRequest;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityResult;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteMessageResult;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.DeleteQueueResult;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiptHandleIsInvalidException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesResult;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

public class InMemoryAmazonSQS extends AbstractAmazonSQS {
    /**
     * Queue URLs are this fixed prefix plus the queue name, while SQS URLs carry the service
     * endpoint and the account.
     */
    private static final String URL_PREFIX = "http://127.0.0.1/queue/";

    private static class Stored {
        final String id = UUID.randomUUID().toString();
        final String body;
        final long sentAt = System.currentTimeMillis();
        long visibleAt;
        String receiptHandle;
        int receiveCount;

        Stored(String body, long visibleAt) {
            this.body = body;
            this.visibleAt = visibleAt;
        }
    }

    private static class Queue {
        final Map<String, String> attributes = new HashMap<String, String>();
        final List<Stored> messages = new ArrayList<Stored>();

        int visibilityTimeout() {
            String value = attributes.get("VisibilityTimeout");
            return value == null ? 30 : Integer.parseInt(value);
        }
    }

    private static final ConcurrentMap<String, Queue> QUEUES = new ConcurrentHashMap<String, Queue>();

    private static Queue queue(String url) {
        Queue queue = QUEUES.get(url);
        if (queue == null) {
            throw new QueueDoesNotExistException("The specified queue does not exist: " + url);
        }
        return queue;
    }

    private static String md5(String body) {
        // Guava's hashUnencodedChars digests the body's UTF-16 code units, two bytes each, so this
        // differs from the MD5OfMessageBody of SQS, which is taken over the UTF-8 bytes.
        return BaseEncoding.base16().lowerCase().encode(Hashing.md5().hashUnencodedChars(body).asBytes());
    }

    @Override
    public CreateQueueResult createQueue(CreateQueueRequest request) {
        String url = URL_PREFIX + request.getQueueName();
        QUEUES.putIfAbsent(url, new Queue());
        synchronized (QUEUES.get(url)) {
            // Attributes given for an existing queue are merged into it, while SQS rejects a
            // CreateQueue for an existing name whose attributes differ.
            QUEUES.get(url).attributes.putAll(request.getAttributes());
        }
        return new CreateQueueResult().withQueueUrl(url);
    }

    @Override
    public DeleteQueueResult deleteQueue(DeleteQueueRequest request) {
        QUEUES.remove(request.getQueueUrl());
        return new DeleteQueueResult();
    }

    @Override
    public ListQueuesResult listQueues(ListQueuesRequest request) {
        List<String> urls = new ArrayList<String>();
        String prefix = URL_PREFIX + (request.getQueueNamePrefix() == null ? "" : request.getQueueNamePrefix());
        for (String url : QUEUES.keySet()) {
            if (url.startsWith(prefix)) {
                urls.add(url);
            }
        }
        return new ListQueuesResult().withQueueUrls(urls);
    }

    @Override
    public GetQueueAttributesResult getQueueAttributes(GetQueueAttributesRequest request) {
        Queue queue = queue(request.getQueueUrl());
        synchronized (queue) {
            // All stored attributes come back whatever names the request asks for, while SQS
            // returns only those requested.
            Map<String, String> attributes = new HashMap<String, String>(queue.attributes);
            long now = System.currentTimeMillis();
            int visible = 0;
            for (Stored m : queue.messages) {
                if (m.visibleAt <= now) {
                    visible++;
                }
            }
            attributes.put("ApproximateNumberOfMessages", String.valueOf(visible));
            attributes.put("ApproximateNumberOfMessagesNotVisible", String.valueOf(queue.messages.size() - visible));
            return new GetQueueAttributesResult().withAttributes(attributes);
        }
    }

    @Override
    public SetQueueAttributesResult setQueueAttributes(SetQueueAttributesRequest request) {
        Queue queue = queue(request.getQueueUrl());
        synchronized (queue) {
            queue.attributes.putAll(request.getAttributes());
        }
        return new SetQueueAttributesResult();
    }

    private static Stored send(Queue queue, String body, Integer delaySeconds) {
        // Only the message's own delay is applied; SQS falls back on the queue's DelaySeconds
        // attribute, which is ignored here.
        Stored stored = new Stored(body, System.currentTimeMillis() + (delaySeconds == null ? 0 : delaySeconds) * 1000L);
        synchronized (queue) {
            queue.messages.add(stored);
        }
        return stored;
    }

    @Override
    public SendMessageResult sendMessage(SendMessageRequest request) {
        Stored stored = send(queue(request.getQueueUrl()), request.getMessageBody(), request.getDelaySeconds());
        return new SendMessageResult().withMessageId(stored.id).withMD5OfMessageBody(md5(stored.body));
    }

    @Override
    public SendMessageBatchResult sendMessageBatch(SendMessageBatchRequest request) {
        Queue queue = queue(request.getQueueUrl());
        SendMessageBatchResult result = new SendMessageBatchResult();
        for (SendMessageBatchRequestEntry entry : request.getEntries()) {
            Stored stored = send(queue, entry.getMessageBody(), entry.getDelaySeconds());
            result.getSuccessful().add(new SendMessageBatchResultEntry().withId(entry.getId()).withMessageId(stored.id)
                    .withMD5OfMessageBody(md5(stored.body)));
        }
        return result;
    }

    @Override
    public ReceiveMessageResult receiveMessage(ReceiveMessageRequest request) {
        Queue queue = queue(request.getQueueUrl());
        // The request's wait time is ignored, so a receive returns at once even when the queue is
        // empty. A maximum above ten is also accepted here, where SQS rejects it.
        int max = request.getMaxNumberOfMessages() == null ? 1 : request.getMaxNumberOfMessages();
        int timeout = request.getVisibilityTimeout() == null ? queue.visibilityTimeout() : request.getVisibilityTimeout();
        List<Message> received = new ArrayList<Message>();
        long now = System.currentTimeMillis();
        synchronized (queue) {
            for (Stored m : queue.messages) {
                if (received.size() == max) {
                    break;
                }
                if (m.visibleAt <= now) {
                    m.visibleAt = now + timeout * 1000L;
                    m.receiptHandle = UUID.randomUUID().toString();
                    m.receiveCount++;
                    Map<String, String> attributes = new HashMap<String, String>();
                    // These two attributes come with every message, whatever attribute names the
                    // request lists, while SQS returns only those asked for.
                    attributes.put("SentTimestamp", String.valueOf(m.sentAt));
                    attributes.put("ApproximateReceiveCount", String.valueOf(m.receiveCount));
                    received.add(new Message().withMessageId(m.id).withReceiptHandle(m.receiptHandle).withBody(m.body)
                            .withMD5OfBody(md5(m.body)).withAttributes(attributes));
                }
            }
        }
        return new ReceiveMessageResult().withMessages(received);
    }

    private static Stored byHandle(Queue queue, String receiptHandle) {
        for (Stored m : queue.messages) {
            if (receiptHandle != null && receiptHandle.equals(m.receiptHandle)) {
                return m;
            }
        }
        throw new ReceiptHandleIsInvalidException("The receipt handle is not valid: " + receiptHandle);
    }

    @Override
    public DeleteMessageResult deleteMessage(DeleteMessageRequest request) {
        Queue queue = queue(request.getQueueUrl());
        synchronized (queue) {
            queue.messages.remove(byHandle(queue, request.getReceiptHandle()));
        }
        return new DeleteMessageResult();
    }

    @Override
    public DeleteMessageBatchResult deleteMessageBatch(DeleteMessageBatchRequest request) {
        DeleteMessageBatchResult result = new DeleteMessageBatchResult();
        for (DeleteMessageBatchRequestEntry entry : request.getEntries()) {
            try {
                deleteMessage(new DeleteMessageRequest(request.getQueueUrl(), entry.getReceiptHandle()));
                result.getSuccessful().add(new DeleteMessageBatchResultEntry().withId(entry.getId()));
            } catch (ReceiptHandleIsInvalidException e) {
                result.getFailed().add(new BatchResultErrorEntry().withId(entry.getId()).withCode("ReceiptHandleIsInvalid")
                        .withMessage(e.getErrorMessage()).withSenderFault(true));
            }
        }
        return result;
    }

    @Override
    public ChangeMessageVisibilityResult changeMessageVisibility(ChangeMessageVisibilityRequest request) {
        Queue queue = queue(request.getQueueUrl());
        synchronized (queue) {
            byHandle(queue, request.getReceiptHandle()).visibleAt = System.currentTimeMillis() + request.getVisibilityTimeout() * 1000L;
        }
        return new ChangeMessageVisibilityResult();
    }

    @Override
    public ChangeMessageVisibilityBatchResult changeMessageVisibilityBatch(ChangeMessageVisibilityBatchRequest request) {
        ChangeMessageVisibilityBatchResult result = new ChangeMessageVisibilityBatchResult();
        for (ChangeMessageVisibilityBatchRequestEntry entry : request.getEntries()) {
            try {
                changeMessageVisibility(new ChangeMessageVisibilityRequest(request.getQueueUrl(), entry.getReceiptHandle(),
                        entry.getVisibilityTimeout()));
                result.getSuccessful().add(new ChangeMessageVisibilityBatchResultEntry().withId(entry.getId()));
            } catch (ReceiptHandleIsInvalidException e) {
                result.getFailed().add(new BatchResultErrorEntry().withId(entry.getId()).withCode("ReceiptHandleIsInvalid")
                        .withMessage(e.getErrorMessage()).withSenderFault(true));
            }
        }
        return result;
    }
}
