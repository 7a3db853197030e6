package com.netflix.messaging;

import javax.jms.Message;

/**
 * T narrows the JMS message type, so writeMessage needs no cast.
 */
public interface INFMessageWriter<T extends Message> {

    /**
     * Indication of what kind of JMS message this handler is sending.
     *
     * @return MessageType
     */
    @SuppressWarnings({"UnusedDeclaration"})
    MessageType getMessageType();

    /**
     * Write the object to send into the JMS message.
     *
     * @param message Message The JMS Message to write object into
     */
    void writeMessage(T message);
}
