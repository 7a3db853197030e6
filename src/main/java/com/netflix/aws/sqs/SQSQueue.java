/*
 * Wraps one SQS queue by URL and maps each platform call onto one SDK call, turning
 * AmazonClientException into MessagingException everywhere but the message count reads. The three
 * batch calls share one scheme: they cut the list into chunks of MAX_BATCH and give each entry its
 * index in the chunk as its id. They then use the ids SQS reports as failed to collect and return
 * the caller's failed messages; an empty list makes no request. Sends set the returned message id
 * on SQSMessage instances.
 */
package com.netflix.aws.sqs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchRequest;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry;
import com.amazonaws.services.sqs.model.ChangeMessageVisibilityRequest;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.netflix.platform.messaging.IMessage;
import com.netflix.platform.messaging.IMessagingQueue;
import com.netflix.platform.messaging.IReceivedMessage;
import com.netflix.platform.messaging.ISendMessage;
import com.netflix.platform.messaging.MessagingException;

/**
 * One SQS queue. The batch calls send at most 10 entries a request (the SQS limit) and return
 * the messages that failed.
 */
public class SQSQueue implements IMessagingQueue {

    private static final int MAX_BATCH = 10;

    private final AmazonSQS sqs;
    /**
     * queueName and queueUrl change together in setQueueName; the rest of the class addresses the
     * queue only by URL and uses the name in error messages.
     */
    private String queueName;
    private String queueUrl;

    SQSQueue(AmazonSQS sqs, String queueName, String queueUrl) {
        this.sqs = sqs;
        this.queueName = queueName;
        this.queueUrl = queueUrl;
    }

    String getQueueUrl() {
        return queueUrl;
    }

    /** Queues are not registered with the monitor registry, so there is nothing to drop. */
    public void deregisterFromMonitoryRegistry() {
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String name) throws MessagingException {
        try {
            // The name changes only after createQueue has returned a URL, so a failure leaves the
            // object pointing at the old queue; the new queue is created if absent, with default
            // attributes.
            this.queueUrl = sqs.createQueue(new CreateQueueRequest(name)).getQueueUrl();
            this.queueName = name;
        } catch (AmazonClientException e) {
            throw new MessagingException("could not create queue " + name, e);
        }
    }

    public Properties getAttributes() throws MessagingException {
        Properties props = new Properties();
        try {
            // "All" asks SQS for every attribute of the queue.
            props.putAll(sqs.getQueueAttributes(new GetQueueAttributesRequest(queueUrl).withAttributeNames("All")).getAttributes());
        } catch (AmazonClientException e) {
            throw new MessagingException("could not read attributes of " + queueName, e);
        }
        return props;
    }

    public void setAttributes(Properties props) throws MessagingException {
        Map<String, String> attributes = new HashMap<String, String>();
        for (String name : props.stringPropertyNames()) {
            attributes.put(name, props.getProperty(name));
        }
        try {
            // Only the attributes named in props are sent; the others keep their values.
            sqs.setQueueAttributes(new SetQueueAttributesRequest(queueUrl, attributes));
        } catch (AmazonClientException e) {
            throw new MessagingException("could not set attributes of " + queueName, e);
        }
    }

    public String sendMessage(IMessage message) throws MessagingException {
        // Messages sent this way use no delay, while send(ISendMessage) uses the message's own
        // delay.
        return send(message, 0);
    }

    public String send(ISendMessage msgWithAttrs) throws MessagingException {
        return send(msgWithAttrs, msgWithAttrs.getDelaySeconds());
    }

    private String send(IMessage message, int delaySeconds) throws MessagingException {
        try {
            String id = sqs.sendMessage(new SendMessageRequest(queueUrl, message.getMessageBody()).withDelaySeconds(delaySeconds))
                    .getMessageId();
            // Other IMessage types get the id only as the return value.
            if (message instanceof SQSMessage) {
                ((SQSMessage) message).setMessageId(id);
            }
            return id;
        } catch (AmazonClientException e) {
            throw new MessagingException("could not send to " + queueName, e);
        }
    }

    public List<IReceivedMessage> receiveMessages(int maxMessages) throws MessagingException {
        return receiveMessages(maxMessages, Collections.<String>emptyList());
    }

    public List<IReceivedMessage> receiveMessages(int maxMessages, List<String> attributeNames) throws MessagingException {
        List<IReceivedMessage> received = new ArrayList<IReceivedMessage>();
        try {
            // maxMessages goes to SQS as is, and SQS accepts 1 to 10. An empty attribute name list
            // asks for no message attributes, and the result may be empty when nothing is waiting.
            for (Message m : sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(maxMessages)
                    .withAttributeNames(attributeNames)).getMessages()) {
                received.add(new SQSMessage(m.getMessageId(), m.getReceiptHandle(), m.getBody(), m.getMD5OfBody(), m.getAttributes()));
            }
        } catch (AmazonClientException e) {
            throw new MessagingException("could not receive from " + queueName, e);
        }
        return received;
    }

    public void deleteMessage(IReceivedMessage msg) throws MessagingException {
        try {
            // Deletion needs the receipt handle from a receive, not the message id.
            sqs.deleteMessage(new DeleteMessageRequest(queueUrl, msg.getReceiptHandle()));
        } catch (AmazonClientException e) {
            throw new MessagingException("could not delete message " + msg.getMessageId() + " of " + queueName, e);
        }
    }

    public int getDepth() {
        // The long count is narrowed to int.
        return (int) getApproximateNumberOfMessages();
    }

    public long getApproximateNumberOfMessages() {
        // SQS reports the count as a string, parsed here. An SDK failure is not converted, so it
        // propagates as the unchecked AmazonClientException.
        return Long.parseLong(sqs.getQueueAttributes(new GetQueueAttributesRequest(queueUrl).withAttributeNames("ApproximateNumberOfMessages"))
                .getAttributes().get("ApproximateNumberOfMessages"));
    }

    public List<IMessage> sendMessageBatch(List<IMessage> messages) throws MessagingException {
        List<IMessage> failed = new ArrayList<IMessage>();
        // Chunks are subList views of the caller's list, so that list must stay unchanged during
        // the call. For 23 messages the chunks are [0,10), [10,20) and [20,23).
        for (int first = 0; first < messages.size(); first += MAX_BATCH) {
            List<IMessage> batch = messages.subList(first, Math.min(first + MAX_BATCH, messages.size()));
            List<SendMessageBatchRequestEntry> entries = new ArrayList<SendMessageBatchRequestEntry>();
            for (int i = 0; i < batch.size(); i++) {
                // The entry id is the message's index in its chunk, so entry "2" of the third
                // chunk in the example above is message 22.
                entries.add(new SendMessageBatchRequestEntry(String.valueOf(i), batch.get(i).getMessageBody()));
            }
            try {
                com.amazonaws.services.sqs.model.SendMessageBatchResult result = sqs.sendMessageBatch(new SendMessageBatchRequest(queueUrl, entries));
                for (SendMessageBatchResultEntry ok : result.getSuccessful()) {
                    // The reported id maps back to the chunk position, which identifies the
                    // caller's message that receives its new SQS id.
                    IMessage message = batch.get(Integer.parseInt(ok.getId()));
                    if (message instanceof SQSMessage) {
                        ((SQSMessage) message).setMessageId(ok.getMessageId());
                    }
                }
                for (BatchResultErrorEntry error : result.getFailed()) {
                    failed.add(batch.get(Integer.parseInt(error.getId())));
                }
            } catch (AmazonClientException e) {
                // A failure ends the loop: earlier chunks are already sent, and the failed list
                // gathered so far is not returned.
                throw new MessagingException("could not send a batch to " + queueName, e);
            }
        }
        return failed;
    }

    public List<IReceivedMessage> deleteMessageBatch(List<IReceivedMessage> messages) throws MessagingException {
        List<IReceivedMessage> failed = new ArrayList<IReceivedMessage>();
        for (int first = 0; first < messages.size(); first += MAX_BATCH) {
            List<IReceivedMessage> batch = messages.subList(first, Math.min(first + MAX_BATCH, messages.size()));
            List<DeleteMessageBatchRequestEntry> entries = new ArrayList<DeleteMessageBatchRequestEntry>();
            for (int i = 0; i < batch.size(); i++) {
                // Each entry carries the receipt handle, and the ids are again positions in the
                // chunk.
                entries.add(new DeleteMessageBatchRequestEntry(String.valueOf(i), batch.get(i).getReceiptHandle()));
            }
            try {
                // Only failures matter here, since a successful delete returns nothing to record.
                for (BatchResultErrorEntry error : sqs.deleteMessageBatch(new DeleteMessageBatchRequest(queueUrl, entries)).getFailed()) {
                    failed.add(batch.get(Integer.parseInt(error.getId())));
                }
            } catch (AmazonClientException e) {
                throw new MessagingException("could not delete a batch of " + queueName, e);
            }
        }
        return failed;
    }

    public void changeMessageVisibility(IReceivedMessage msg, int visibilityTimeout) throws MessagingException {
        try {
            // The timeout, in seconds, applies to this received message, which is named by its
            // receipt handle.
            sqs.changeMessageVisibility(new ChangeMessageVisibilityRequest(queueUrl, msg.getReceiptHandle(), visibilityTimeout));
        } catch (AmazonClientException e) {
            throw new MessagingException("could not change the visibility of " + msg.getMessageId(), e);
        }
    }

    public List<IReceivedMessage> changeMessageVisibilityBatch(List<IReceivedMessage> msgs, int visibilityTimeout) throws MessagingException {
        List<IReceivedMessage> failed = new ArrayList<IReceivedMessage>();
        for (int first = 0; first < msgs.size(); first += MAX_BATCH) {
            List<IReceivedMessage> batch = msgs.subList(first, Math.min(first + MAX_BATCH, msgs.size()));
            List<ChangeMessageVisibilityBatchRequestEntry> entries = new ArrayList<ChangeMessageVisibilityBatchRequestEntry>();
            for (int i = 0; i < batch.size(); i++) {
                // Every message in every chunk gets the same timeout.
                entries.add(new ChangeMessageVisibilityBatchRequestEntry(String.valueOf(i), batch.get(i).getReceiptHandle())
                        .withVisibilityTimeout(visibilityTimeout));
            }
            try {
                for (BatchResultErrorEntry error : sqs.changeMessageVisibilityBatch(
                        new ChangeMessageVisibilityBatchRequest(queueUrl, entries)).getFailed()) {
                    // Failed entries map back to the caller's message by chunk position, as in
                    // sendMessageBatch.
                    failed.add(batch.get(Integer.parseInt(error.getId())));
                }
            } catch (AmazonClientException e) {
                throw new MessagingException("could not change the visibility of a batch of " + queueName, e);
            }
        }
        return failed;
    }
}
