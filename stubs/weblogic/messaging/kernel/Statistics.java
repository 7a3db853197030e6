/*
 * Stand-in for the WebLogic messaging kernel statistics of one store-and-forward destination
 * (WebLogic is not on Maven Central): message and byte counts.
 */
package weblogic.messaging.kernel;

public interface Statistics {

    long getMessagesCurrent();

    long getMessagesPending();

    long getMessagesHigh();

    long getMessagesLow();

    long getMessagesReceived();

    long getBytesCurrent();

    long getBytesPending();

    long getBytesHigh();

    long getBytesLow();

    long getBytesReceived();
}
