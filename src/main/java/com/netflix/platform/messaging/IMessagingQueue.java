package com.netflix.platform.messaging;

import java.util.List;
import java.util.Properties;

/**
 * Handle to one messaging queue. The batch calls report failures by returning the unsent,
 * undeleted or unchanged messages, so an empty list means every message went through. Depth,
 * approximate count and deregistration declare no checked exception, so they can be called from
 * monitoring or cleanup code without a try block.
 */
public interface IMessagingQueue
{
    /**
     * Declares no checked exception, unlike the rest of this interface, so teardown can call it
     * freely.
     */
    public void deregisterFromMonitoryRegistry();

    public String getQueueName() throws MessagingException;
    
    /**
     * Attributes are passed as java.util.Properties, the same type IMessagingService uses for its
     * attribute calls.
     */
    public Properties getAttributes() throws MessagingException;

    public void setQueueName(String name) throws MessagingException;

    public void setAttributes(Properties props) throws MessagingException;

    /**
     * Send a message with no attributes.
     * 
     * @param message
     */
    public String sendMessage(IMessage message) throws MessagingException;
    
    /**
     * Send a message with optional attributes.
     * 
     * @param msgWithAttrs
     */
    public String send(ISendMessage msgWithAttrs) throws MessagingException;
    
    /** 
     * Read up to maxMessages messages from a queue, with no attributes.
     * @param maxMessages
     */
    public List<IReceivedMessage> receiveMessages(int maxMessages) throws MessagingException;
    
    /**
     * Read up to maxMessages messages from a queue, with specified attributes. Pass a list of
     * attribute names to have them returned in the IReceivedMessage messages. The special name "All" will
     * return all possible attributes.
     * @param maxMessages
     * @param attributeNames
     */
    public List<IReceivedMessage> receiveMessages(int maxMessages, List<String> attributeNames) throws MessagingException;
    
    /**
     * Delete a message (by nature typically retrieved from a previous receive...() call).
     * @param msg A message that was previously retrieved from the queue and now can be deleted.
     */
    public void deleteMessage(IReceivedMessage msg) throws MessagingException;
    
    /**
     * Return the depth of the client-side cache within the implementation interface for this queue.
     * It may actually allow this many elements.
     */
    public int getDepth();
    
    /**
     * Return the approximate number of messages available for retrieval. It's approximate because of the
     * distributed nature of the service.
     */
    public long getApproximateNumberOfMessages();
    
    /**
     * Send up to MaxMessages messages. Some implementations may not support this, and will have
     * to do individual sends instead.
     * @param messages
     * @return A list of the messages that were not sent, for whatever reason.
     */
    public List<IMessage> sendMessageBatch (List<IMessage>messages) throws MessagingException;

    /**
     * Delete up to (Max Client Cache Size) messages. Some implementations may not support this, and will have
     * to do individual deletes instead.
     * @param messages
     * @return A list of the messages that were not deleted, for whatever reason.
     */
    public List<IReceivedMessage> deleteMessageBatch(List<IReceivedMessage> messages) throws MessagingException;
    
    /**
     * Set the visibility timeout of a delayed message. If this is not supported, then do nothing.
     * 
     * @param msg
     * @param visibilityTimeout
     */
    public void changeMessageVisibility(IReceivedMessage msg, int visibilityTimeout) throws MessagingException;
    
    /* As above but for a list of messages. */
    public List<IReceivedMessage>changeMessageVisibilityBatch(List<IReceivedMessage>msgs, int visibilityTimeout) throws MessagingException;
    
    
}
