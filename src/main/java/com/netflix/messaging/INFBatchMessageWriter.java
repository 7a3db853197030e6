package com.netflix.messaging;

import java.util.ArrayList;

import javax.jms.Message;

/**
 * Fills several JMS messages in one call, unlike INFMessageWriter, which writes one.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface INFBatchMessageWriter {

    /**
     * Indication of what kind of JMS message this handler is sending.
     *
     * @return MessageType
     */
    MessageType getMessageType();

    int getBatchSize();

    /**
     * Write the objects to send into the given JMS messages.
     *
     * @param messages A List of the various JMS Messages
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void writeMessages(ArrayList<Message> messages);
}
