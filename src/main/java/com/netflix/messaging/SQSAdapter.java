/*
 * Sends string payloads through the SQS messaging service, wrapping each call in a Tracer and
 * updating the MonitorData of the producer mapped to the destination. Single, list and
 * non-persistent list sends all go through imsg.sendMessage one message at a time, while
 * sendMessageBatch passes the whole list to the service in one call. The writer-based and JMS
 * Message overloads always throw. Send failures raise the producer's error count and are rethrown
 * wrapped in NFProducerException.
 */
package com.netflix.messaging;

import com.netflix.aws.sqs.SQSManager;
import com.netflix.logging.Tracer;
import com.netflix.platform.messaging.IMessagingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

/**
 * 
 * Hooks the MessagingManager interface for SQS.
 *
 */

public class SQSAdapter extends ANFMessagingManager implements IMessagingManager {

    final IMessagingService imsg;

    /**
     * The service comes from the SQSManager singleton, and any exception from that lookup
     * propagates out of construction.
     */
    SQSAdapter() throws Exception {
        SQSManager sqsMgr = SQSManager.getSQSManager();
        imsg = sqsMgr.getSQSMessagingService();
    }

    @Override
    public void sendMessage(String destinationName, Serializable message, boolean persistent) {
        
        // This check makes the String cast in the send below valid; it runs before the try, so a
        // rejected payload adds nothing to the error count.
        if (!(message instanceof String)) {
            throw new RuntimeException("Can only send string messages to SQS");
        }
        MonitorData monitorData = getMonitorData(destinationName);
        // A null result means no producer is mapped to this destination; checking here also keeps
        // the catch block's incErrorCount from meeting null.
        if (monitorData == null) {
            throw new RuntimeException("Looks like you have not registered the producers properly ! Please check "
                    + "if netflix.producer.names  and netflix.producer.<producer>.destinationName properties are correct");
        }
        try {
            Tracer tracer = Tracer.startNewTracer("NFMessaging: sendMessage :" + destinationName);
            imsg.sendMessage(destinationName, (String) message);
            tracer.stopAndLogTracer();
            // Counters are taken from the producer mapped to this destination (component type producer).
            monitorData = NFMessagingPreferences.getMonitorData(
                    NFMessagingPreferences.getProducerName(destinationName), NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
            // Counters change only after the service call returns; the persistent flag chooses
            // which counter is raised and does not change how SQS delivers.
            monitorData.incRecordsProcessed();
            if (persistent) {
                monitorData.incrementPersistentCount();
            } else {
                monitorData.incrementNonPersistentCount(1);
            }
        } catch (Exception e) {
            monitorData.incErrorCount();
            throw new NFProducerException(e);

        }
    }

    @Override
    public void sendMessage(String destinationName, INFMessageWriter writer, boolean persistent) {
       throw new RuntimeException("This method is not supported in SQS");
    }

    @Override
    public void sendMessage(String destinationName, Message message, boolean persistent) {
        throw new RuntimeException("This method is not supported in SQS");
    }

    @Override
    public void sendMessages(String destinationName, ArrayList<Serializable> messages, int deliveryMode)
            throws NFProducerException, NFMsgNetworkException {
        // Any deliveryMode other than MSG_DEL_MODE_PERSISTENT is counted as non-persistent; an
        // exception stops the loop, and earlier messages stay sent.
        for (Serializable message : messages) {
            sendMessage(destinationName, message, deliveryMode == NFMessagingManager.MSG_DEL_MODE_PERSISTENT);
        }

    }

    @Override
    public void sendMessageBatch(String destinationName, List<String> msgList, int deliveryMode) throws NFProducerException,
            NFMsgNetworkException {
        // All counters use the list size, so a failed batch of 5 adds 5 errors; every batch is
        // counted as persistent, and deliveryMode is not read.
        int msgNum = msgList.size();
        MonitorData monitorData = getMonitorData(destinationName);
        try {
            Tracer tracer = Tracer.startNewTracer("NFMessaging: sendMessageBatch :" + destinationName);
            // The inner finally stops the tracer even when the service throws, before the outer
            // catch counts the error.
            try {
                imsg.sendMessageBatch(destinationName, msgList);
            } finally {
                tracer.stopAndLogTracer();
            }
            monitorData.incRecordsProcessed(msgNum);
            monitorData.incrementPersistentCount(msgNum);
        } catch (Exception e) {
            monitorData.incErrorCount(msgNum);
            throw new NFProducerException(e);

        }
        
    }

    @Override
    public void sendMessages(String destinationName, INFBatchMessageWriter writer, int deliveryMode)
            throws NFProducerException, NFMsgNetworkException, Exception {
        throw new RuntimeException("This method is not supported in SQS");
    }

    @Override
    public void sendNonPersistentMessage(String destinationName, Serializable message) throws NFProducerException,
            NFMsgNetworkException {
        sendMessage(destinationName, message, false);

    }

    private MonitorData getMonitorData(String destinationName) {
        return NFMessagingPreferences.getMonitorData(
                NFMessagingPreferences.getProducerName(destinationName), NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
    }

    @Override
    public void sendNonPersistentMessages(List<Object> messages, String destinationName) {
        // The helper leaves counters alone, so they change once, after every message has gone out.
        // With 3 messages where the second fails, the first is delivered, the error count rises by
        // 1 and records processed stays unchanged.
        int messageSize = messages.size();
        MonitorData monitorData = getMonitorData(destinationName);
        try {

            for (Object message : messages) {
                // Elements that are not Strings fail the cast in the helper, and that exception is
                // wrapped like a send failure.
                sendMessage(destinationName, (Serializable) message);
            }
            monitorData.incRecordsProcessed(messageSize);
            monitorData.incrementNonPersistentCount(messageSize);
        } catch (Exception e) {
            monitorData.incErrorCount();
            throw new NFProducerException(e);

        }

    }

    /**
     * This helper does no type check and no counting; the caller is responsible for both.
     */
    private void sendMessage(String destinationName, Serializable message) throws Exception {
        Tracer tracer = Tracer.startNewTracer("NFMessaging: sendMessage :" + destinationName);
        imsg.sendMessage(destinationName, (String) message);
        tracer.stopAndLogTracer();
    }

}
