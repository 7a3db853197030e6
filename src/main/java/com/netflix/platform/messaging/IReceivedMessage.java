package com.netflix.platform.messaging;

import java.util.Map;

/** 
 * This represents a message retrieved from a queue, possibly with attributes
 * set for it retrieved from the queue.
 */
public interface IReceivedMessage extends IMessage
{
    public String getMessageId() throws MessagingException;
    public void setMessageId(String id) throws MessagingException;

    /**
     * The receipt handle is set separately from the message ID.
     */
    public String getReceiptHandle() throws MessagingException;
    public void setReceiptHandle(String handle) throws MessagingException;
    
    /**
     * Only a getter is declared, so the digest cannot be set through this interface.
     */
    public String getBodyMD5() throws MessagingException;
    
    /**
     * Return a map of additional attributes with their names and values.
     */
    public Map<String, String> getAttributes() throws MessagingException;
}
