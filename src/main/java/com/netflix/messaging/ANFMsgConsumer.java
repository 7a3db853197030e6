/*
 * Base for message consumers. The constructor looks up the named handle in NFMessagingManager,
 * takes its monitor data and throttler, builds a small executor, and opens the connection, session
 * and JMS consumer, either on the calling thread or on that executor with a timeout. call() is the
 * polling loop: it waits while paused, throttles, and under the shared lock clears per-message
 * state and runs process(). process() delegates to the subclass's doProcessing() and sorts
 * failures into network errors (sleep, then rebuild the session), inactive transactions and other
 * errors. refresh() and checkRefreshAndNotify() pass the lock between threads so a refresh can
 * rebuild the connection between messages.
 */
package com.netflix.messaging;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.sysutil.Throttler;
import com.netflix.util.StringUtils;
import com.netflix.util.concurrent.NFExecutorPool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

/**
 * 
 * Parent class that takes care of all messages consumers. 
 * 
 * 
 */
abstract class ANFMsgConsumer implements INFMsgConsumer {
    private static final ILog LOGGER = LogManager.getLogger(ANFMsgConsumer.class);
    
    /**
     * Text searched for in an error message; a network error whose message contains it is not
     * treated as a reconnect case here, and AsynchronousConsumer uses the same test.
     */
    static final String PAUSED = "paused";
    private static final String COLON = ":";
    private static final String SENT_BY = "SENTBY";
    protected static final String SEND_TO_RECEIVE = "sendToReceive:";
    private static final String ROLLBACK_RECEIVED = "ROLLBACKRECEIVED";
    protected final int RECEIVE_WAIT_TIME = 5000;
    /**
     * Milliseconds slept per check while paused, both in call() and in
     * AsynchronousConsumer.onMessage.
     */
    protected final int SLEEP_TIME = 1000;
    protected static final String GET_MESSAGE = "GETMESSAGE";
    protected static final String COMMIT_RECEIVED = "COMMITRECEIVED";
    protected String name = null;
    protected MessageConsumer consumer = null;
    protected Destination destination = null;
    protected Connection connection = null;
    protected ESBHandle esbHandle = null;
    protected SessionFactory.ANFSession sessionWrapper = null;
    MonitorData monitorData=null;
    Throttler throttler = null;
    private NFConnectionChecker connectionChecker;
    private boolean loggedThrowable=false;

    /**
     * Volatile because pause(), resume(), kill() and refresh() may change these flags from threads
     * other than the one running call().
     */
    protected volatile boolean stopped=false;
    protected volatile boolean paused=false;
    protected boolean isRunning=false;
    protected boolean notifiedBrokenConnection=false;
    protected int reconnectAttemptCount=1;
    protected boolean incReconnectCount=false;
    /**
     * Set by refresh() while it rebuilds the connection; call() sleeps a second before taking the
     * lock while it is set, and checkRefreshAndNotify() yields the lock to the refresher.
     */
    protected volatile boolean shouldRefresh=false;
    /**
     * While true, logOnlyOnce writes errors; a network error turns it off and refresh() turns it
     * back on, so a burst of identical network failures is logged once.
     */
    protected volatile boolean shouldLogNetworkException=true;
    
    /**
     * Monitor guarding connection use: call() holds it around each process() run, and refresh()
     * holds it while rebuilding the connection.
     */
    protected Object lock=new Object();
    
    protected PayloadType payLoadType=PayloadType.PAYLOAD_TYPE_SERIALIZABLE;
    
    /**
     * Current message and its cached sender host, both read by incrementCounters; call() clears
     * them before each process() run so counters never use the previous message's sender.
     */
    protected Message message;
    protected String senderHostName;
    /**
     * Buffer returned by getBatchedMessages(); AsynchronousConsumer compares its size with the
     * batch size to decide whether a batch is full.
     */
    ArrayList<Message> messages=new ArrayList<Message>();
    
     private ExecutorService asyncESBService=null;
     private int networkTimeout;
    /**
     * 
     * @param name name of the message consumer specifies what destination and connection handle to get from {@link NFMessagingManager}
     */
    public ANFMsgConsumer(String name){
        this.name=name;
        initESBHandle();
    }
    
    /**
     * 
     * @param name name of the message consumer specifies what destination and connection handle to get from {@link NFMessagingManager}
     * @param payLoadType payload type used by this consumer
     */
    public ANFMsgConsumer(String name, PayloadType payLoadType){
        this.name=name;
        this.payLoadType=payLoadType;
        initESBHandle();
    }

    /**
     * Each missing part of the handle raises NFMessagingException, and any setup exception goes to
     * chkProceedOrStop. If that returns, construction finishes with whatever was set up; if it
     * throws NFMessagingException, the executor is shut down and the exception propagates.
     */
    private void initESBHandle() {
        try{
            esbHandle=NFMessagingManager.getJMSInstance().consumerESBHandles.get(name);
            if(esbHandle==null){
                throw new NFMessagingException("No destination handle for " + name);
            }
            monitorData=esbHandle.monitorData;
            if(monitorData==null){
                throw new NFMessagingException("No monitor data for " + name);
            }
            throttler=esbHandle.throttler;
            if(throttler==null){
                throw new NFMessagingException("No throttler for " + name);
            }
            connectionChecker = new NFConnectionChecker(esbHandle.getWaitTimeToMarkConnBroken(), esbHandle.getReconnectTimeInterval());
            // Executor used by initConnectionAndSession when setup runs on a separate thread; it
            // is named after the consumer and backed by a SynchronousQueue, which hands tasks over
            // without holding them.
            asyncESBService=new NFExecutorPool("ANFMsgConsumer-"+name,0,5,900,TimeUnit.SECONDS,new SynchronousQueue<Runnable>());
            // Twice the configured network timeout in milliseconds; it bounds the asynchronous
            // connection setup. For example, a 3000 ms preference gives a 6000 ms wait.
            networkTimeout=NFMessagingPreferences.getIntProperty("netflix.messaging.networkTimeoutInMillis")*2;
            initConnectionAndSession();
            // A consumer configured to start paused has status PAUSED before call() ever runs, so
            // call() keeps sleeping until resume() is called.
            if (NFMessagingPreferences.getBooleanProperty("pauseOnStartup", NFMessagingPreferences.CMPNT_TYPE_CONSUMER, name,false)) {
                pause();
            }
        }
        catch(Exception e){
            try{
                NFMessagingPreferences.chkProceedOrStop(NFMessagingPreferences.CMPNT_TYPE_CONSUMER,name,e);
            }
            catch(NFMessagingException ex){
                stopAsyncService();
                throw ex;
            }
        }
        
    }

    /**
     * Gives running tasks up to two seconds to finish after shutdown, then interrupts whatever is
     * left; errors are logged and never thrown.
     */
    private void stopAsyncService() {
        try{
            if(asyncESBService!=null) {
                    asyncESBService.shutdown();
                    asyncESBService.awaitTermination(2_000, TimeUnit.MILLISECONDS);
            }
        }
        catch(Throwable th){
            LOGGER.error(th);
        }
        finally{
            try{
                if(asyncESBService!=null && !asyncESBService.isTerminated())  asyncESBService.shutdownNow();
            }
            catch(Throwable th){LOGGER.error(th);}
        }
    }

    private void initConnectionAndSession() throws Exception{
        if(NFMessagingPreferences.getMessagingArtifactsOnSeparateThread()==false){
            LOGGER.info("GETTING SYNCHRONOUS CONNECTION AND SESSION FOR : "+this.name);
            initConnection();
            initSession();
        }
        else{
            // Runs both steps on the pool so a hanging broker cannot block the constructor longer
            // than networkTimeout. On timeout or interrupt the task is cancelled with
            // interruption, and every failure, including one thrown inside initConnection or
            // initSession and wrapped by the Future, is rethrown as a RuntimeException.
            Future future=asyncESBService.submit(new Callable(){
                @Override
                public Object call() throws Exception {
                    ANFMsgConsumer.this.initConnection();
                    ANFMsgConsumer.this.initSession();
                    return Integer.valueOf(1);
                }                    
            });
            try{
                future.get(networkTimeout, TimeUnit.MILLISECONDS);
            }
            catch(TimeoutException te){
                future.cancel(true);
                throw new RuntimeException(te);
            }
            catch(InterruptedException ie){
                future.cancel(true);
                throw new RuntimeException(ie);
            }
            catch(Throwable th){
                throw new RuntimeException(th);
            }
        }
    }
    
    public boolean isProcessing(){
        // True only while call() is looping and the consumer is neither paused nor stopped.
        return !paused && !stopped && isRunning;
    }
    
    /**
     * All three overloads require a non-blank error queue name on the handle and throw before
     * sending otherwise; they differ only in the payload form passed to
     * NFMessagingManager.sendMessage.
     */
    protected void sendToErrorQueue(Serializable message, boolean persistent) throws NFMessagingException {
        if(!hasErrorQueue())
            throw new NFMessagingException("Error destination not defined");
        NFMessagingManager.sendMessage(esbHandle.getErrorQueueName(), message, persistent);
    }
    
    protected void sendToErrorQueue(INFMessageWriter writer, boolean persistent){
        if(!hasErrorQueue())
        throw new NFMessagingException("Error destination not defined");
        NFMessagingManager.sendMessage(esbHandle.getErrorQueueName(), writer, persistent);
    }
    
    protected void sendToErrorQueue(Message message, boolean persistent) throws NFMessagingException {
        if(!hasErrorQueue())
            throw new NFMessagingException("Error destination not defined");
        NFMessagingManager.sendMessage(esbHandle.getErrorQueueName(), message, persistent);
    }
    
    protected boolean hasErrorQueue(){
        return !StringUtils.isBlank(esbHandle.getErrorQueueName());
    }
    
    
    /**
     * initializes the connection and destination
     * @throws NFMessagingException
     */
    protected void initConnection() throws NFMessagingException {
        // If the handle yields a null connection, initSession skips session creation and call()
        // keeps waiting in five-second steps instead of processing.
        connection=this.esbHandle.getConnection(false);
        destination=this.esbHandle.getDestination(false);
    }
    
    /**
     * initializes the session
     * @throws Exception
     */
    protected void initSession() throws Exception {
        if(this.connection==null) return;
        // The session wrapper is looked up by consumer name, initialised on the current
        // connection, and then supplies the MessageConsumer for this handle.
        sessionWrapper = SessionFactory.getSession(name);
        sessionWrapper.initSession(connection);
        consumer = sessionWrapper.getConsumer(esbHandle);
    }

    /**
     * kill does not wait for message processing to complete n close
     */
    @Override
    public void kill() {
        try{
            // Flags are set first so the call() loop exits after its current pass and any paused
            // wait breaks. A failure while closing the consumer or session is rethrown unchecked.
            stopped=true;
            isRunning=false;
            monitorData.status=MonitorData.STATUS_STOPPED;
            if(consumer!=null)
                consumer.close();
            if(sessionWrapper!=null)
                sessionWrapper.close();
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * stops the message processing
     */
    @Override
    public void pause(){
        paused=true;
        monitorData.status=MonitorData.STATUS_PAUSED;
    }

    /**
     * resumes the message processing
     */
    @Override
    public void resume(){
        paused=false;
        monitorData.status=MonitorData.STATUS_RUNNING;
    }

    protected void setBroken(long failedTS) {
            // Records the failure time with the connection checker and notes that a broken
            // connection was flagged; reconnect uses this when a new connection cannot be made.
            connectionChecker.setConnectionBroken(failedTS);
            notifiedBrokenConnection=true;
    }
    
    protected void clearConnectionBroken() {
            connectionChecker.clearConnectionBroken();
    }

    @Override
    public Integer call(){
        try{
            isRunning=true;
            while(stopped!=true){
                while(paused){
                    try {
                        //to stop quickly
                        if(stopped) break;
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        LOGGER.error(e);
                        // An interrupt counts as a stop request; the paused loop then breaks at
                        // its stopped check on the next pass.
                        stopped=true;
                    }
                }
                // Throttling happens before each processing attempt, including the waits for a
                // null connection.
                throttler.throttle();
                // Gives a refresh in progress a head start to take the lock before this thread
                // competes for it.
                if(shouldRefresh) try {Thread.sleep(1_000);} catch (InterruptedException e) {LOGGER.error(e);}
                synchronized (lock) {                        
                    if(connection ==null){
                        LOGGER.error("The connection seems to be null! This consumer thread will wait for this consumer " + this.name + " to come up");
                        // Sleeps while holding the lock, so a refresh() may wait up to five
                        // seconds; no reconnect is attempted from here.
                        Thread.sleep(5_000);
                    }
                    else{
                        //clear state left from the previous message
                        message=null;
                        senderHostName=null;
                        process();
                    }
                }
            }
            
            return NFMessagingManager.RETURN_VAL_SUCCESS;
        }
        catch (Exception e) {
            logOnlyOnce("Error creating consumer for " + this.name +" and for destination " + esbHandle.destinationName + e);
            monitorData.incErrorCount();
            isRunning=false;
            rollback();
            return NFMessagingManager.RETURN_VAL_FAILURE;
        } catch(Throwable th){
            monitorData.incErrorCount();
            isRunning=false;
            if(loggedThrowable!=true) {
                LOGGER.fatal(th);
                loggedThrowable=true;
            }
            rollback();
            return NFMessagingManager.RETURN_VAL_FAILURE;
        }
    }

    protected void process(){
        try {
            if(consumer != null){
                doProcessing();
            }
        }catch(NFFatalException bad){
          monitorData.incFatalErrorCount();
          LOGGER.error(bad);
          rollback();
      }catch (Exception err) {
          monitorData.incErrorCount();
          String errorMessage=err.getMessage();
          // Network errors whose message does not mention paused wait five seconds, then close the
          // consumer and session and reopen a session on the existing connection without rolling
          // back. Further network errors stay unlogged until refresh() re-enables logging.
          if (NFNetworkErrors.isNetworkException(err) && errorMessage!=null && errorMessage.indexOf(PAUSED)==-1) {
                logOnlyOnce(err);
                try {                    
                    Thread.sleep(5_000);
                    reconnect(false);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1);
                    stopped=true;
                }
                shouldLogNetworkException=false;
            } else if(err instanceof JMSException && errorMessage!=null && errorMessage.indexOf("Attempt to resume an inactive transaction")!=-1) {
                Counter.increment("NFMessaging: Inactive Transaction");
                rollback();
            }
            else {
                LOGGER.error(err);
                rollback();
            }
        } catch(Throwable th){
            monitorData.incErrorCount();
            if(loggedThrowable!=true) {
                LOGGER.fatal(th);
                loggedThrowable=true;
            }
            rollback();
        }

    }
    
    abstract protected void doProcessing() throws Exception;

    void rollback() {
        // Rolls the session back and counts it under ROLLBACKRECEIVED with the current message's
        // details. Failures, including a null sessionWrapper, never propagate and are logged
        // unless they carry the inactive-transaction message.
        try {
            sessionWrapper.rollback();
            incrementCounters(ROLLBACK_RECEIVED);
        } catch (Throwable th) {
            if(th.getMessage()==null || th.getMessage().indexOf("Attempt to resume an inactive transaction")==-1){
                LOGGER.error(th);
            }
        }
    }
    

    /**
     * signals wait for the message processing thread n blocks for execution of the refresh thread. The refresh thread continues to wait and be blocked until this thread finishes
     */
    protected void checkRefreshAndNotify(){
        try {
            // wait() releases the lock so a refresh() blocked on entering it can rebuild the
            // connection; this thread resumes only after refresh() calls notifyAll and leaves its
            // synchronized block.
            synchronized (lock) {
                if(shouldRefresh==true) {
                    lock.notify();//refresh thread has the lock for now
                    lock.wait();//so all message processing requests are queued
                    LOGGER.info("Thread freed to process messages after notification");
                }
            }
        } catch (Exception e1) {
            LOGGER.error(e1);
        }
    }
    
    /**
     * gets the name of the message consumer
     * @return name of the consumer
     */
    public String getName(){
        return this.name;
    }
    
    /**
     * gets the host name to which the message consumer is connected to
     * @return host name of the connected AMQ
     */
    public Object getConnectedHost(){
        // Reads the broker name through a reflective property path on the connection object, so
        // the result depends on the connection's implementation class.
        return PropertyUtils.getValueByReflection("physical.dispatcher.delegate.name",this.connection);
    }

    /**
     * refreshes the connection and session
     */
    public void refresh(){
        try {            
            // shouldRefresh is raised before taking the lock so the processing thread yields it.
            // The connection is then rebuilt under the lock, waiting threads are woken, and
            // network-error logging is switched back on.
            shouldRefresh=true;
            synchronized (lock) {
                refreshConnection();
                lock.notifyAll();
            }
            shouldRefresh=false;
            shouldLogNetworkException=true;
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * closes the consumer, session and connection and creates them again
     */
    public void refreshConnection(){
        LOGGER.info("Refreshing consumer");
        reconnect(true);
    }
    
    /**
     * Each close and open step has its own catch so one failure does not skip the rest. With
     * resetConnection true the connection is also closed and recreated, and marked broken if
     * recreation fails; with false the existing connection is kept and only the session and
     * consumer are rebuilt.
     */
    private void reconnect(boolean resetConnection){
        try {
            if(consumer!=null)
                consumer.close();
        } catch (Exception e) {
            logOnlyOnce(e);
        }        
        try {
            if(sessionWrapper!=null)
                sessionWrapper.close();
        } catch (Exception e) {
            logOnlyOnce(e);
        }
        if(resetConnection) {
            try {
                if(connection!=null)
                    connection.close();
            } catch (Exception e) {
                logOnlyOnce(e);
            }
            try {
                initConnection();
            } catch (Exception e) {
                logOnlyOnce(e);
                setBroken(System.currentTimeMillis());
            }
        }
        try {
            initSession();
        } catch (Exception e) {
            logOnlyOnce(e);
        }        
    }
    
    
    void logOnlyOnce(Throwable e){
        // Logs only while shouldLogNetworkException is set; this method never clears the flag, its
        // callers do.
        if(shouldLogNetworkException==true){
            LOGGER.error(e);
        }
    }
    
    private void logOnlyOnce(String err){
        if(shouldLogNetworkException==true){
            LOGGER.error(err);
        }
    }

    /**
    *increments the counters  - SendToReceive and getMessage
    * @param msg
    */
   protected void incrementGetMessage(Message msg){
       // Counts the receipt under GETMESSAGE and traces the time since the message's JMS
       // timestamp. For example, a message sent at 1000 ms and received at 1250 ms traces 250. The
       // counter name comes from the message field, so setMessage must run first, as
       // AsynchronousConsumer does. Any failure is ignored.
       if(msg==null) return;
       String sendToReceiveTracerName=null;
       try {
           sendToReceiveTracerName=incrementCounters(GET_MESSAGE);
           sendToReceiveTracerName = "NFMessaging: " +SEND_TO_RECEIVE+sendToReceiveTracerName;
           if(sendToReceiveTracerName!=null){
               Tracer tracer=new Tracer(sendToReceiveTracerName, (System.currentTimeMillis()-msg.getJMSTimestamp()));
               tracer.logTracer();
           }
       } catch (Throwable th) {
       }
   }

    protected String incrementCounters(String strType) {
        // Builds "NFMessaging: type" and appends :SENTBY:host, :destination and :payload class
        // when each is known. For example, GETMESSAGE from host h1 on queue q with a String object
        // gives NFMessaging: GETMESSAGE:SENTBY:h1:q:java.lang.String. Returns null without
        // counting when no message is set; on failure it counts an error counter and returns the
        // name built so far.
        String counterName = null;
        try{
            counterName = "NFMessaging: "+strType;
            if(message==null) return null;
            if(senderHostName==null){
                senderHostName=message.getStringProperty("senderHostName");
            }
            if(senderHostName!=null)
                counterName=counterName+COLON+SENT_BY+COLON+senderHostName;
            if(esbHandle.destinationName!=null)
                counterName=counterName+COLON+esbHandle.destinationName;
            if(message!=null && message instanceof ObjectMessage)
                counterName=counterName+COLON+((ObjectMessage) message).getObject().getClass().getName();
            Counter.increment(counterName);
        } catch(Exception e){
            Counter.increment("NFMessaging: "+":ERROR:incrementCounters"+COLON+counterName);
        }
        return counterName;
    }

    void setMessage(Message msg){
        this.message=msg;
    }
    
    ArrayList<Message> getBatchedMessages() throws JMSException{
        return messages;
    }

    abstract void cleanupCounter();
    abstract void cleanupMessages();
    
    @Override
    public void setBatchSize(int batchSize){
        // Stored on the shared handle, where AsynchronousConsumer also reads it for its batch
        // checks.
        esbHandle.batchSize=batchSize;
    }
    
    public int getBatchSize(){
        return esbHandle.batchSize;
    }

    abstract void handle() throws Exception;

    MessageConsumer getConsumer() {
        return consumer;
    }

    public boolean getPaused() {
        return this.paused;
    }
    
    MonitorData getMonitorData(){
        return this.esbHandle.monitorData;
    }

    String getJNDIUrl() {
        return this.esbHandle.getJNDIUrl();
    }

    @Override
    public int getMessageDepth() {
        throw new RuntimeException("Unsupported feature!");
    }
    
    @Override
    public long getQueueDepth() {
        throw new RuntimeException("Unsupported feature!");
    }
    
}
