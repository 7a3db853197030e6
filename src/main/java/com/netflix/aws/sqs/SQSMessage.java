/*
 * Serves as both outgoing and received message: the public constructor makes one to send, with
 * only a body and a delay of 0, and the package constructor wraps what SQS returned. A message
 * sent through SQSQueue gets its message id set afterwards, which is how
 * SQSMessagingService.sendMessageBatch reports ids.
 */
package com.netflix.aws.sqs;

import java.util.HashMap;
import java.util.Map;

import com.netflix.platform.messaging.IReceivedMessage;
import com.netflix.platform.messaging.ISendMessage;

/**
 * A message to send (body, delay) or one received (with its id, receipt handle and attributes).
 */
public class SQSMessage implements ISendMessage, IReceivedMessage {

    private String body;
    private int delaySeconds;
    private String messageId;
    private String receiptHandle;
    private String bodyMD5;
    /**
     * Starts empty for outgoing messages; the received constructor replaces it with the map it is
     * given.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    public SQSMessage(String body) {
        this.body = body;
    }

    /**
     * Used by SQSQueue.receiveMessages with the values of one received SDK message.
     */
    SQSMessage(String messageId, String receiptHandle, String body, String bodyMD5, Map<String, String> attributes) {
        this.messageId = messageId;
        this.receiptHandle = receiptHandle;
        this.body = body;
        this.bodyMD5 = bodyMD5;
        this.attributes = attributes;
    }

    public void setMessageBody(String body) { this.body = body; }
    public String getMessageBody() { return body; }
    public void setDelaySeconds(int delaySeconds) { this.delaySeconds = delaySeconds; }
    public int getDelaySeconds() { return delaySeconds; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String id) { this.messageId = id; }
    public String getReceiptHandle() { return receiptHandle; }
    public void setReceiptHandle(String handle) { this.receiptHandle = handle; }
    public String getBodyMD5() { return bodyMD5; }
    public Map<String, String> getAttributes() { return attributes; }

    @Override
    public String toString() {
        return "SQSMessage[" + messageId + ": " + body + "]";
    }
}
