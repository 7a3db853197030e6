/*
 * Sends JMS messages to one destination through a transacted session whose every operation runs on
 * a worker executor, so each send, commit, rollback, message creation or close is bounded by a
 * transaction timeout. Public send methods build or wrap a Message, then route it through the
 * inner sender, which sets an operation flag, submits itself and waits on the returned future.
 * Batch methods commit after every batchSize sends and roll back on failure. Network failures feed
 * the connection checker and monitor counters, and an inactive-transaction failure sets
 * refreshOnBorrow. The sender's flag fields are shared state, cleared by reset after each submit.
 */
package com.netflix.messaging;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.util.LoggingUtil;
import com.netflix.util.concurrent.NFExecutorPool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import netflix.util.performance.Tracer;

class NFProducer {
    private static final ILog LOGGER = LogManager.getLogger(NFProducer.class);

    private static final String CTR_REFRESH_RESOURCES = ":REFRESH_RESOURCES:";
    /**
     * Used when the constructor is given a batch size of zero or less.
     */
    private static final int DEFAULT_BATCH_SIZE = 15;
    protected static final String DELIVERY_MODE_NON_PERSISTENT = "NONPERSISTENT";
    protected static final String DELIVERY_MODE_PERSISTENT = "PERSISTENT";
    private static final String METHOD_SEND_MSG = "sendMessage";
    private static final String METHOD_SEND_MSGS = "sendMessages";
    private static final String METHOD_SEND_NON_PERSISTENT_MSG = "sendNonPersistentMessage";
    private static final String PROP_TX_TIMEOUT_PERSISTENT = "netflix.messaging.persistent.transactionTimeoutInMillis";
    private static final String PROP_TX_TIMEOUT_NON_PERSISTENT = "netflix.messaging.nonPersistent.transactionTimeoutInMillis";
    /**
     * Seconds that kill waits for the executor to finish before forcing shutdown.
     */
    private static final long SHUTDOWN_TIMEOUT = 1L;
    private static final String PROP_TX_TIMEOUT_PRODUCER = "transactionTimeoutInMillis";
    public static final String TRANSACTION_TIMED_OUT_MESSAGE = "The transaction timed out";
    public static final String TRANSACTION_TIMED_OUT_EXCEPTION = "java.util.concurrent.TimeoutException";
    public static final String HOSTNAME_HEADER = "senderHostName";
    /**
     * Resolved once per class load and stamped on every sent message under HOSTNAME_HEADER.
     */
    private static  final String hostName =  LoggingUtil.getHostName();
    private String name;
    private Session session;
    private MessageProducer producer;
    private MonitorData monitorData;
    private NFConnectionChecker connectionChecker;
    /**
     * Number of sends between commits in the list-based batch methods; it must stay positive
     * because those loops take count modulo it.
     */
    protected int batchSize = DEFAULT_BATCH_SIZE;
    /**
     * Starts as the JMS default mode (PERSISTENT); the constructor switches it to NON_PERSISTENT
     * when asked.
     */
    protected int deliveryMode = Message.DEFAULT_DELIVERY_MODE;
    private String destinationName;
    private String producerName;
    private Connection connection;
    /**
     * Runs every JMS call for this producer; created in initializeMessagingArtifacts, or lazily by
     * the sender's submit when initialization was deferred.
     */
    private ExecutorService singleThreadExecutor;
    /**
     * One shared instance; its flags say which operation the next submit performs.
     */
    private JMSProviderSender jmsProviderSender = new JMSProviderSender();

    /**
     * Per-producer timeout override in milliseconds; -1 means none was configured, so the global
     * persistent or non-persistent property is used.
     */
    private int transactionTimeoutinMillis = -1;
    /**
     * Set when a commit or rollback fails in a way that suggests the session's resources should be
     * rebuilt; callers read it through isRefreshOnBorrow.
     */
    private boolean refreshOnBorrow;

    private Destination destination;
    private String sendMessagesCounterName;

    /**
     * Runs the commit or rollback on the executor and rethrows any failure unchanged. Before
     * rethrowing, it unwraps an ExecutionException to its cause; if that cause is a JMSException
     * whose text contains the inactive-transaction phrase, it counts the event per destination and
     * sets refreshOnBorrow.
     */
    protected void commitOrRollback(boolean commit) throws Exception {
        try {
            if (commit) {
                jmsProviderSender.commit();
            } else {
                jmsProviderSender.rollback();
            }

        } catch (Exception e) {
            Throwable cause = (e instanceof ExecutionException && e.getCause() != null) ? e.getCause() : e;
            if (JMSException.class.isInstance(cause) && cause.getMessage() != null &&
                    cause.getMessage().indexOf("Attempt to resume an inactive transaction") != -1) {
                Counter.increment("NFMessaging: Inactive Transaction:" + destinationName);
                refreshOnBorrow = true;
            }
            throw e;
        }


    }
    /**
     * Rolls back directly on the calling thread, without the executor or a timeout; any JMS
     * failure marks the producer for refresh and is wrapped.
     */
    protected void rollback() throws NFMessagingException {
        try {
            session.rollback();
        } catch (JMSException e) {
            refreshOnBorrow = true;
            throw new NFMessagingException(e);
        }
    }

    /**
     * Commits directly on the calling thread, with no timeout; a JMS failure marks the producer
     * for refresh and is wrapped.
     */
    protected  void commit() throws NFMessagingException {
        try {
            session.commit();
        } catch (JMSException e) {
            refreshOnBorrow = true;
            throw new NFMessagingException(e);
        }
    }
    /**
     * Maps PERSISTENT to NON_PERSISTENT and every other value to PERSISTENT; for example, an input
     * of NON_PERSISTENT (1) yields PERSISTENT (2).
     */
    protected int translateDeliveryMode(int deliveryMode) {
        return deliveryMode == DeliveryMode.PERSISTENT ? DeliveryMode.NON_PERSISTENT :
                DeliveryMode.PERSISTENT;
    }
    /**
     * Wraps the payload in an ObjectMessage created on the executor, then hands it to the Message
     * overload. A network failure during creation counts a broken connection only when the
     * checker's actionFailed returns true; any other failure becomes an NFProducerException.
     */
    protected void send(Serializable message, int deliveryMode,
                        String tracername,  boolean commit) throws NFMsgNetworkException   {
        ObjectMessage objectMessage = null;
        try {
            objectMessage = (ObjectMessage) jmsProviderSender.createMessage(
                    MessageType.SERIALIZABLE_MESSAGE);
            objectMessage.setObject(message);
        } catch (Exception e) {
            if (NFNetworkErrors.isNetworkException(e)) {
                if (connectionChecker.actionFailed()) monitorData.incBrokenConnections();
                throw new NFMsgNetworkException(e);
            }
            throw new NFProducerException(e);
        }
        // Only reached once the ObjectMessage exists and holds its payload.
        send(objectMessage, deliveryMode, tracername, commit);
    }

    /**
     * Creates an empty message of the given type on the executor. Unlike the Serializable send
     * path, a network failure here always counts a broken connection.
     */
    protected Message getMessage(MessageType msgType) {
        try {
            return jmsProviderSender.createMessage(msgType);
        } catch (Exception e) {
            if (NFNetworkErrors.isNetworkException(e)) {
                monitorData.incBrokenConnections();
                throw new NFMsgNetworkException(e);
            }
            throw new NFProducerException(e);
        }
    }
    /**
     * Lets the writer fill a freshly created message of its declared type before sending it.
     */
    protected void send(INFMessageWriter writer, int deliveryMode, String tracername,
                        boolean commit) throws NFMsgNetworkException   {
        Message message =  getMessage(writer.getMessageType());
        if (message == null) throw new NFProducerException("Failed to create message");
        writer.writeMessage(message);
        send(message, deliveryMode, tracername, commit);
    }

    /**
     * Core send: times the operation with a Tracer, sends on the executor, optionally commits,
     * then updates the success counters and tells the connection checker the action succeeded. On
     * any failure it counts an error, attempts a rollback whose own failure is only logged, and
     * rethrows. Network errors become NFMsgNetworkException, a timeout becomes a RuntimeException
     * naming the timeout in milliseconds, for example "The transaction timed out in 5000 ms", and
     * anything else is wrapped in a RuntimeException.
     */
    protected void send(Message message, int deliveryMode,
                        String tracername, boolean commit) throws NFMsgNetworkException {
        Tracer tracer = new Tracer("NFMessaging:  " + tracername + ": " + destinationName);
        try {
            tracer.startTracer();
            jmsProviderSender.setMessage(message);
            jmsProviderSender.setDeliveryMode(deliveryMode);
            jmsProviderSender.send();
            if (commit) commitOrRollback(true);
            monitorData.incRecordsProcessed();
            // DEFAULT_DELIVERY_MODE is PERSISTENT in JMS, so this branch counts persistent sends.
            if (deliveryMode == Message.DEFAULT_DELIVERY_MODE) {
                monitorData.incrementPersistentCount();
            } else {
                monitorData.incrementNonPersistentCount();
            }
            connectionChecker.actionSucceded();

        } catch (Exception e) {
            monitorData.incErrorCount();
            try {
                commitOrRollback(false);
            } catch (Exception re) {
                LOGGER.error(re);
            }

            if (NFNetworkErrors.isNetworkException(e)) {
                monitorData.incBrokenConnections();
                throw new NFMsgNetworkException(e);
            } else if (e instanceof TimeoutException) {
                // The submit path rethrows TimeoutException itself, so it reaches this branch
                // unwrapped.
                throw new RuntimeException(TRANSACTION_TIMED_OUT_MESSAGE + " in " + getTransactionTimeout(deliveryMode) + " ms", e );
            } else {
                throw new RuntimeException(e);
            }

        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Shuts down in three stages, each guarded so that a failure is logged and the next stage
     * still runs: close the producer and session on the executor, ask the executor to stop and
     * wait up to SHUTDOWN_TIMEOUT seconds, then interrupt any remaining task.
     */
    protected void kill() throws JMSException {

        try {
            jmsProviderSender.close();
        } catch (Throwable e) {
            LOGGER.error(e);
        } finally {
            try {
                if (singleThreadExecutor != null) {
                    singleThreadExecutor.shutdown();
                    singleThreadExecutor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                LOGGER.error(e);
            } finally {
                try {
                    if (singleThreadExecutor != null && !singleThreadExecutor.isTerminated()) {
                        singleThreadExecutor.shutdownNow();
                    }
                } catch (Throwable e) {
                    LOGGER.error(e);
                }
            }

        }
    }

    /**
     * No check is made here; a zero value would cause division by zero in the batch loops' modulo.
     */
    protected void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }




    /**
     * Only a positive batchSize replaces the default, and only the string NONPERSISTENT, matched
     * case-insensitively, selects non-persistent delivery. When preferences put messaging
     * artifacts on a separate thread, the session and executor are not created here; the first
     * operation creates them instead.
     */
    protected NFProducer(String name, Connection connection,
                         Destination destination, String destinationName,
                         MonitorData monitorData, int batchSize, String deliveryMode,
                         long waitTimeToMarkConnBroken, long reconnectTimeInterval) throws Exception {
        this.name = name;
        this.destination = destination;
        this.destinationName = destinationName;
        this.connection = connection;
        this.producerName = NFMessagingPreferences.getProducerName(destinationName);
        this.monitorData = monitorData;
        if (batchSize > 0) this.batchSize = batchSize;
        if (deliveryMode != null && deliveryMode.equalsIgnoreCase(DELIVERY_MODE_NON_PERSISTENT))
            this.deliveryMode = DeliveryMode.NON_PERSISTENT;
        this.connectionChecker = new NFConnectionChecker(waitTimeToMarkConnBroken, reconnectTimeInterval);
        this.transactionTimeoutinMillis = NFMessagingPreferences.getIntProperty(PROP_TX_TIMEOUT_PRODUCER, NFMessagingPreferences.CMPNT_TYPE_PRODUCER, producerName, -1);
        this.sendMessagesCounterName = "NFMessaging : send : " + destinationName;
        if (!NFMessagingPreferences.getMessagingArtifactsOnSeparateThread()) {
            initializeMessagingArtifacts();
        }
    }

    /**
     * Builds the worker pool with a SynchronousQueue, which hands tasks straight to a thread
     * without buffering, then opens the transacted session and producer on that pool.
     */
    public void initializeMessagingArtifacts() throws Exception {
        singleThreadExecutor =  new NFExecutorPool("pool-NFProducer-" + name, 0, 5, 15*60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        jmsProviderSender.createSession();
    }
    /**
     * Send a <code>Serializable</code> object that services as a payload in an ObjectMessage.
     * This method assumes one message is sent in the transaction and commits after the send. For
     * bulk or batch transmission sendMessages(ArrayList<Serializable> , int ) should be used.
     *
     * @param message <code>Serializable</code> used as payload for ObjectMessage.
     * @throws NFMsgNetworkException
     */
    protected void sendMessage(Serializable message)
            throws NFMsgNetworkException {
        send(message, DeliveryMode.PERSISTENT, METHOD_SEND_MSG, true);
    }

    protected void sendMessage(INFMessageWriter writer, int deliveryMode)
            throws NFMsgNetworkException {
        send(writer, deliveryMode, METHOD_SEND_MSG, true);
    }

    protected void sendMessage(Message message, int deliveryMode)
            throws NFMsgNetworkException {
        send(message, deliveryMode, METHOD_SEND_MSG, true);
    }
    /**
     * Unlike the other overloads, this one does not commit, leaving the commit to the batch method
     * that calls it.
     */
    protected void sendMessage(Serializable message, int deliveryMode)
            throws NFMsgNetworkException {
        send(message, deliveryMode, METHOD_SEND_MSGS, false);
    }
    /**
     * Sends a mixed list, dispatching on each element's type: a message writer first, then a batch
     * writer, then Serializable; anything else, including null, aborts with "Unsupported Message
     * Type". Every non-persistent send joins one transaction that is committed after each
     * batchSize elements, and once more at the end unless the last element just triggered a
     * commit. With batchSize 15, thirty elements commit at 15 and 30 only, while thirty-one also
     * commit at the end. An empty or null list returns without touching the session.
     */
    protected void sendNonPersistentMessages(List<Object> messages) throws Exception {
        int count = 0;
        boolean hasCommitted = false;
        if (messages == null || messages.size() == 0) return;
        try {
            INFMessageWriter writerMessage = null;
            Serializable serializableMessage = null;
            Message jmsMessage = null;
            INFBatchMessageWriter batchWriterMessage = null;
            for (Object message : messages) {
                hasCommitted = false;
                if (INFMessageWriter.class.isInstance(message)) {
                    writerMessage = INFMessageWriter.class.cast(message);
                    send(writerMessage, DeliveryMode.NON_PERSISTENT, METHOD_SEND_MSGS, false);
                } else if (INFBatchMessageWriter.class.isInstance(message)) {
                    batchWriterMessage = INFBatchMessageWriter.class.cast(message);
                    // A batch writer commits on its own inside sendMessages and counts as a single
                    // element here.
                    sendMessages(batchWriterMessage, NFMessagingManager.MSG_DEL_MODE_NON_PERSISTENT);
                } else if (Serializable.class.isInstance(message)) {
                    serializableMessage = Serializable.class.cast(message);
                    send(serializableMessage, DeliveryMode.NON_PERSISTENT, METHOD_SEND_MSGS, false);
                } else {
                    throw new Exception("Unsupported Message Type:" +
                            (message != null ? message.getClass() :  message));
                }
                count++;
                if (count % batchSize == 0) {
                    try{
                        hasCommitted = true;
                        commitOrRollback(true);
                    } catch (Exception e) {
                        try{
                            commitOrRollback(false);
                        } catch (Exception re) {
                            LOGGER.error(e);
                        }
                        throw e;
                    }
                }
            }
            if (!hasCommitted) {
                try{
                    commitOrRollback(true);
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Throwable e) {
            try{
                commitOrRollback(false);
            } catch (Exception re) {
                LOGGER.error(e);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Send a Serilizable or extension of Object that will be used as a
     * payload in an ObjectMessage. This method is meant only for internal
     * consumption.
     *
     * @param message ArrayList of <code>Serializable</code> used as payload
     *                for a sequence ObjectMessages.
     * @throws Exception
     */
    protected void sendMessages(ArrayList<Serializable> messages,
                                int deliveryMode)
            throws NFMsgNetworkException, Exception {
        // Sends each payload without committing, commits every batchSize messages, and then
        // commits once more at the end. The caller's delivery mode passes through
        // translateDeliveryMode first.
        int count = 0;
        boolean inBatchCommit = false;
        try {
            if (messages == null || messages.size() == 0) return;
            int delMode = translateDeliveryMode(deliveryMode);

            for (Serializable message : messages) {
                inBatchCommit = false;
                sendMessage(message, delMode);
                count++;
                if (count % batchSize == 0) {
                    inBatchCommit = true;
                    commitOrRollback(true);
                }
            }
            commitOrRollback(true);
        } catch (Exception e) {
            commitOrRollback(false);
            boolean saf = false;
            if (NFNetworkErrors.isNetworkException(e)) saf = true;
            if (inBatchCommit) count--;
            if (SAFManager.isFOSEnabled(destinationName) && saf ) {
                // drop the messages of the batches already committed
                int numberToDelete = (count/batchSize) * batchSize;
                for (int i=0; i<numberToDelete; i++) {
                    messages.remove(0);
                }
            }
            throw e;
        }
    }

    /**
     * Uses the writer's own batch size, which shadows the field: it creates that many empty
     * messages, lets the writer fill them all, then sends them in one transaction. Because the
     * loop length equals the batch size, the in-loop commit fires only after the last message,
     * followed by the final commit. A batch size of zero sends nothing and just commits.
     */
    protected void sendMessages(INFBatchMessageWriter writer,
                                int deliveryMode) throws NFMsgNetworkException,
            Exception {
        if (writer == null) return;
        int count = 0;
        int delMode = translateDeliveryMode(deliveryMode);
        int batchSize = writer.getBatchSize();
        boolean inBatchCommit = false;

        ArrayList<Message> messages = new ArrayList<Message>(batchSize);
        try {
            for (int index = 0; index < batchSize; index++) {
                messages.add(getMessage(writer.getMessageType()));
            }
            writer.writeMessages(messages);

            for (Message message : messages) {
                inBatchCommit = false;
                send(message, delMode, METHOD_SEND_MSGS, false);
                count++;
                if (count % batchSize == 0) {
                    inBatchCommit = true;
                    commitOrRollback(true);
                }
            }
            commitOrRollback(true);
        } catch (Exception e) {
            commitOrRollback(false);
            boolean saf = false;
            if (NFNetworkErrors.isNetworkException(e)) saf = true;
            if (inBatchCommit) count--;
            if (SAFManager.isFOSEnabled(destinationName) && saf ) {
                // drop the messages of the batches already committed
                int numberToDelete = (count/batchSize) * batchSize;
                for (int i=0; i<numberToDelete; i++) {
                    messages.remove(0);
                }
            }
            throw e;
        }
    }
    /**
     * Send a NonPersistentMessage that will automatically be committed.
     *
     * @param message NonPersistent message
     * @throws NFMsgNetworkException
     */
    protected void sendNonPersistentMessage(Serializable message)
            throws NFMsgNetworkException {
        send(message, DeliveryMode.NON_PERSISTENT,
                METHOD_SEND_NON_PERSISTENT_MSG, true);
    }

    /**
     * The following methods are used to check and set the state of the producer.
     */
    protected boolean isBroken() {
        return connectionChecker.isConnectionBroken();
    }

    protected void setBroken(long failedTS) {
        connectionChecker.setConnectionBroken(failedTS);
    }

    protected long getBrokenTS() {
        return connectionChecker.getBrokenTS();
    }

    protected boolean discardConnection(int reconnectAttemptCount) {
        return connectionChecker.discardConnection(reconnectAttemptCount);
    }

    /**
     * Paired with the incBrokenConnections calls in the send paths, this keeps the monitor's
     * broken-connection count balanced when a broken connection is dropped.
     */
    protected void connectionDiscared() {
        monitorData.decBrokenConnections();
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Reads a nested property path from the connection through PropertyUtils; used only for
     * logging in the sender.
     */
    public Object getConnectedHost()  {

        return PropertyUtils.getValueByReflection("physical.dispatcher.delegate.name", connection);
    }
    /**
     * Runs each JMS operation on the producer's executor so it can be bounded by the transaction timeout.
     */
    private final class JMSProviderSender implements Callable<Boolean> {
        private Message message;
        private MessageType messageType;
        private int deliveryMode;
        private boolean commit;
        private boolean rollback;
        private boolean createSession;
        private boolean createMessage;
        private boolean close;

        /**
         * Each public method blocks in submit until call returns or the timeout fires, and reset
         * then clears the flags before the next operation is set.
         */
        JMSProviderSender() {

        }
        private static  final String TIMEOUT_CANCEL_FAILURE = "TIMEOUT_CANCEL_FAILURE";

        private static  final String TIMEOUT_CANCEL_SUCCESS = "TIMEOUT_CANCEL_SUCCESS";

        private static  final String TIMEOUT = "TIMEOUT";
        private static  final String COLON = ":";
        private static  final String SEND = "SEND";
        private static  final String ROLLBACK = "ROLLBACK";
        private static  final String COMMIT = "COMMIT";


        /**
         * Builds a counter name from the operation, the destination and, for an ObjectMessage, the
         * payload class, for example "NFMessaging: SEND:orders:com.acme.Order". Any exception
         * while building or incrementing is swallowed, so counting never fails a JMS operation.
         */
        private void incrementCounters(Message message, String operationType) {
            try {
                String counterName = "NFMessaging: " + operationType + COLON ;

                if (destinationName != null) counterName = counterName + destinationName;
                if (message != null && message instanceof ObjectMessage) {
                    counterName = counterName + COLON +
                            ((ObjectMessage)message).getObject().getClass().getName();
                }
                Counter.increment(counterName);

            } catch (Exception e)  {

            }

        }
        @Override
        public Boolean call() throws Exception  {
            // The session is opened here on first use unless the call is a close or a createSession. This lets a
            // producer whose artifacts were deferred still work on its first operation.
            if (session == null && !close && !createSession) {
                if (connection != null) {
                    session = connection.createSession(true,
                            Session.CLIENT_ACKNOWLEDGE);
                    producer = session.createProducer(destination);

                }
                try {
                    LOGGER.info("Connected Host for " +
                               destinationName + " is " +
                               getConnectedHost());
                } catch (Exception e) {
                   LOGGER.error(e);
                }

            }

            if (commit) {
                session.commit();
                incrementCounters(message, COMMIT);
                return Boolean.TRUE;
            }

            if (rollback) {
                session.rollback();
                incrementCounters(message, ROLLBACK);
                return Boolean.TRUE;
            }

            // An unrecognized type leaves the previous message in place, since message is not
            // cleared.
            if (createMessage) {
                try {
                    if ( messageType == MessageType.BYTE_MESSAGE) {
                        message = session.createBytesMessage();
                    } else if ( messageType == MessageType.MAP_MESSAGE) {
                        message = session.createMapMessage();
                    } else if ( messageType == MessageType.STREAM_MESSAGE) {
                        message = session.createStreamMessage();
                    } else if ( messageType == MessageType.TEXT_MESSAGE) {
                        message = session.createTextMessage();
                    } else if ( messageType == MessageType.SERIALIZABLE_MESSAGE) {
                        message = session.createObjectMessage();
                    }
                }
                catch (Exception e) {
                    throw e;
                }

                return Boolean.TRUE;
            }

            if (createSession) {
                if (connection != null) {
                    session = connection.createSession(true,
                            Session.CLIENT_ACKNOWLEDGE);
                    producer = session.createProducer(destination);
                }
                return Boolean.TRUE;

            }

            if (close) {
                /**
                 * For multiplexed connections we just close the producers
                 * For non multiplexed we close the connections
                 */
                try {
                    if (producer != null) producer.close();
                    if (session != null) session.close();
                } catch (Exception e) {
                    LOGGER.warn(e);
                }
                if (!NFMessagingPreferences.getMultiplexed(name) && connection != null) {
                    try {
                        LogManager.info("Closing non multiplexed connection for :" + name);
                        connection.close();
                    } catch (Exception e) {
                        LOGGER.error(e);
                    }
                }
                return Boolean.TRUE;
            }
            // Stamps the sending host on the message, then sends it with the default priority and
            // time-to-live.
            message.setStringProperty(HOSTNAME_HEADER, hostName);
            producer.send(message, deliveryMode, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
            incrementCounters(message, SEND);
            return Boolean.TRUE;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public int getDeliveryMode() {
            return deliveryMode;
        }

        public void setDeliveryMode(int deliveryMode) {
            this.deliveryMode = deliveryMode;
        }

        /**
         * Runs after every submit. It leaves message and messageType set, so later counters still
         * carry the last message's payload class. It sets deliveryMode to NON_PERSISTENT, so a
         * commit or rollback issued afterwards picks the non-persistent timeout unless a
         * per-producer override exists.
         */
        public void reset() {
            deliveryMode =  DeliveryMode.NON_PERSISTENT;
            commit = false;
            close = false;
            rollback = false;
            createMessage = false;
            createSession = false;
        }

        /**
         * Submits this sender to the executor and waits up to the transaction timeout chosen from
         * the sender's current deliveryMode. On timeout or interruption it counts the event, tries
         * to cancel the task with an interrupt, counts whether cancellation succeeded, and
         * rethrows the original exception. Exceptions thrown inside call arrive wrapped in an
         * ExecutionException from future.get.
         */
        public void submit() throws Exception {
            if (singleThreadExecutor == null) {
                singleThreadExecutor =  new NFExecutorPool("pool-NFProducer-" + name, 0, 5, 15*60, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>());
            }
            Future<?> future = singleThreadExecutor.submit(jmsProviderSender);
            try {
               future.get(getTransactionTimeout(deliveryMode), TimeUnit.MILLISECONDS);
            } catch (TimeoutException te) {
                incrementCounters(message, TIMEOUT);
                if (future.cancel(true)) {
                    incrementCounters(message, TIMEOUT_CANCEL_SUCCESS);
                } else {
                    incrementCounters(message, TIMEOUT_CANCEL_FAILURE);
                }
                throw te;
            } catch (InterruptedException ie) {
                incrementCounters(message, TIMEOUT);
                if (future.cancel(true)) {
                    incrementCounters(message, TIMEOUT_CANCEL_SUCCESS);
                } else {
                    incrementCounters(message, TIMEOUT_CANCEL_FAILURE);
                }
                throw ie;
            } finally {
                this.reset();
            }

        }
        public void commit() throws Exception {
            commit = true;
            submit();
        }
        public void close() throws Exception {
            close = true;
            submit();
        }

        public void rollback() throws Exception {
            rollback = true;
            submit();
        }

        public void send() throws Exception {
            submit();
        }

        public void createSession() throws Exception {
            createSession = true;
            submit();
        }

        /**
         * Returns the message that call stored in the shared field during this submit.
         */
        public Message createMessage(MessageType messageType) throws Exception {
            createMessage = true;
            this.messageType = messageType;
            submit();
            return message;
        }
    }

    /**
     * Names threads "pool-NFProducer-<producer>-<pool number>-thread-<n>", where the pool number
     * counts factories across the class and n counts threads per factory. Threads are forced
     * non-daemon and given normal priority; a stack size of 0 asks for the platform default.
     */
    static class NFProducerThreadFactory implements ThreadFactory {
        private static final ILog LOGGER = LogManager.getLogger(NFProducerThreadFactory.class);
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NFProducerThreadFactory(String producerName) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-NFProducer-" +  producerName + "-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }


    /**
     * The per-producer override wins whenever it is not -1; otherwise PERSISTENT mode reads the
     * persistent property and any other mode reads the non-persistent one. For example, with no
     * override and NON_PERSISTENT mode, the value comes from
     * netflix.messaging.nonPersistent.transactionTimeoutInMillis.
     */
    private int getTransactionTimeout(int deliveryMode) {
        if (transactionTimeoutinMillis != -1) {
            return transactionTimeoutinMillis;
        } else if (deliveryMode == DeliveryMode.PERSISTENT) {
            return NFMessagingPreferences.getIntProperty(PROP_TX_TIMEOUT_PERSISTENT);
        }
      return NFMessagingPreferences.getIntProperty(PROP_TX_TIMEOUT_NON_PERSISTENT);
    }

    public boolean isRefreshOnBorrow() {
        return refreshOnBorrow;
    }

    /**
     * Increments the refresh counter on every call, including when the flag is cleared.
     */
    public void setRefreshOnBorrow(boolean refreshOnBorrow) {
        Counter.increment("NFMessaging: " + CTR_REFRESH_RESOURCES + destinationName);
        this.refreshOnBorrow = refreshOnBorrow;
    }

}
