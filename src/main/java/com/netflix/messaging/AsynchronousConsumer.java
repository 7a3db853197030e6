/*
 * Adapts an ANFMsgConsumer to push delivery. It registers itself as the JMS listener, and each
 * onMessage waits out any pause, records the message and its counters, and runs the wrapped
 * consumer's handle() under batchLock. For a batch consumer with a batch size above one, handle()
 * is deferred until the batch is full or its fill wait has passed. A shared daemon Timer task
 * flushes waiting messages periodically and re-registers the listener if it was cleared. Network
 * errors are logged once without rollback; other errors roll the session back.
 */
package com.netflix.messaging;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class AsynchronousConsumer implements MessageListener, INFMsgConsumer {
    private static final ILog LOGGER=LogManager.getLogger(AsynchronousConsumer.class);
    private ANFMsgConsumer anfConsumer;
    private String name;
    private boolean isBatchConsumer;

    public AsynchronousConsumer(ANFMsgConsumer consumer)  throws Exception{
        anfConsumer=consumer;
        name = anfConsumer.getName();
        // The listener is set only if the wrapped consumer already has a JMS consumer; otherwise
        // refresh() or the timer task can set it later.
        if(anfConsumer.getConsumer()!=null)
            anfConsumer.getConsumer().setMessageListener(this);
        isBatchConsumer = ANFBatchConsumer.class.isInstance(anfConsumer);
        if(isBatchConsumer){
            initBatchPushTask();
        }
    }

    //this is an aynchronous call. shouldnt matter.
    @Override
    public Integer call() {
        return 1;
    }

    public void onMessage(Message msg) {
        try {
            if (msg==null) return;
            // Blocks the delivering thread while paused; an interrupt resumes the consumer instead
            // of dropping the message.
            while (anfConsumer.getPaused()) {
                try {
                    Thread.sleep(anfConsumer.SLEEP_TIME);
                } catch (InterruptedException e) {
                    LOGGER.error(e);
                    anfConsumer.resume();
                }
            }
            // batchLock serialises message handling with the timer flush, so handle() and cleanup
            // never run concurrently for this listener.
            synchronized (batchLock) {
                anfConsumer.setMessage(msg);
                anfConsumer.incrementGetMessage(msg);
                process();
            }
        } catch(Throwable e){
            LOGGER.error(e);
        }
    }

    @Override
    public void kill() {
        pushMessages();//pushing leftovers with a msg if batch size > 1
        if(pushMessagesTask!=null) pushMessagesTask.cancel();
        anfConsumer.kill();
    }

    public void pushMessages() {
        // process() still applies the batch-full test here, so a flush happens only once the fill
        // wait has passed or the batch is full.
        if (anfConsumer.getBatchSize()<1) return;
        synchronized (batchLock) {
            process();
        }
    }
    
    /**
     * One daemon timer thread, shared by all instances, runs every flush task, so a slow flush
     * delays the others.
     */
    private static Timer messageTracker=new Timer(true);
    private int batchPushTimeMs=60*1_000;
    private Object batchLock=new Object();
    private void initBatchPushTask() {
        if(anfConsumer.getBatchSize()<=1) return;//MEANING BATCH SIZE IS 1
        // The period defaults to 60 000 ms, and the first run comes one full period after
        // scheduling.
        batchPushTimeMs = NFMessagingPreferences.getIntProperty("batchPushTimeMs",NFMessagingPreferences.CMPNT_TYPE_CONSUMER,this.name,60*1_000);
        pushMessagesTask = new PushMessagesTask();
        messageTracker.schedule(pushMessagesTask, batchPushTimeMs, batchPushTimeMs);
    }

    private class PushMessagesTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (anfConsumer!=null && anfConsumer.getConsumer()!=null && anfConsumer.getConsumer().getMessageListener()==null) {
                    anfConsumer.getConsumer().setMessageListener(AsynchronousConsumer.this); //re-register this listener if it was cleared
                }
                pushMessages();
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }
    }

    private PushMessagesTask pushMessagesTask;
    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.messaging.INFMsgConsumer#pause()
     */
    @Override
    public void pause() {
        anfConsumer.pause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.messaging.INFMsgConsumer#resume()
     */
    @Override
    public void resume() {
        anfConsumer.resume();
    }
    
    @Override
    public void setBatchSize(int batchSize){
        anfConsumer.setBatchSize(batchSize);
    }
    
    long batchInitTime=System.currentTimeMillis();
    private void process() {
        try {
            // When handle() runs, cleanup resets counters, messages and the batch start time even
            // if handle() throws.
            if(isBatchConsumer==true && isBatchNotFull()) return;
            try{
                anfConsumer.handle();
            } finally {
                cleanup();
            }
        } catch(NFFatalException bad){
            anfConsumer.getMonitorData().incFatalErrorCount();
            LOGGER.error(bad);
            anfConsumer.rollback();            
        } catch (Exception err) {
            anfConsumer.getMonitorData().incErrorCount();
            String errorMessage=err.getMessage();
            //NFMESSAGING_ERROR:ASYNC:SocketException:Connection reset
            //NFMESSAGING_ERROR:ASYNC:IOException:Connection reset by peer
            if (NFNetworkErrors.isNetworkException(err) && errorMessage!=null && errorMessage.indexOf(ANFMsgConsumer.PAUSED)==-1) {
                // Unlike the polling path, no reconnect is attempted and nothing is rolled back;
                // the method only turns network-error logging off and returns.
                anfConsumer.logOnlyOnce(err);
                anfConsumer.shouldLogNetworkException=false;
                return;
            } else if(err instanceof JMSException && errorMessage!=null && errorMessage.indexOf("Attempt to resume an inactive transaction")!=-1) {
                Counter.increment("NFMessaging: Inactive Transaction");
                anfConsumer.rollback();
            } else {
                LOGGER.error(err);
                anfConsumer.rollback();
            }            
        }
    }

    private boolean isBatchNotFull() throws JMSException {
        // True while the fill wait since the last cleanup has not elapsed and fewer than batchSize
        // messages are held. For example, with a 5000 ms wait and a batch of 10, three messages
        // after 2000 ms defer, while three messages after 6000 ms are handled.
        return System.currentTimeMillis()-batchInitTime < anfConsumer.esbHandle.batchFillWaitTime && 
                anfConsumer.getBatchedMessages().size() < anfConsumer.esbHandle.batchSize;
    }

    void refresh(){
        if(anfConsumer!=null) anfConsumer.refresh();
        if (anfConsumer.getConsumer()!=null) {
            try {
                LOGGER.info("Setting the listener for " + name + " after the refresh");
                // Re-registered because reconnect reassigns the wrapped consumer's JMS consumer
                // field.
                anfConsumer.getConsumer().setMessageListener(this);
            } catch (JMSException e) {
                LOGGER.error("Cannot set the listener after the refresh for " + name , e);
            }
        }
    }

    void cleanup() {
        anfConsumer.cleanupCounter();
        anfConsumer.cleanupMessages();
        // Restarting the clock here makes the fill wait count from the last handled batch rather
        // than from the next message's arrival.
        batchInitTime=System.currentTimeMillis();
    }
    
    public Object getConnectedHost(){
        return anfConsumer.getConnectedHost();
    }

    public String getJNDIUrl() {
        return anfConsumer.getJNDIUrl();
    }

    public String getName(){
        return this.name;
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
