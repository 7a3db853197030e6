/*
 * Runs a polling loop against an SQS queue. call() receives up to ten messages at a time and hands
 * them to a MessageBatcher, whose processor callback converts each message into T and passes the
 * list to the abstract processMessages. The batch is deleted from the queue only when that call
 * succeeds. The loop honours volatile stopped and paused flags, which kill, pause, resume and an
 * optional discovery-status timer change. Between receives it sleeps for a computed wait that
 * shrinks as batches fill, while a daemon executor separately caches the approximate queue depth
 * for a monitoring gauge.
 */
package com.netflix.messaging;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.aws.sqs.SQSManager;
import com.netflix.config.FastProperty;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.logging.dto.EventMessage;
import com.netflix.logging.messaging.BatcherFactory;
import com.netflix.logging.messaging.MessageBatcher;
import com.netflix.logging.messaging.MessageProcessor;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.platform.components.ComponentException;
import com.netflix.platform.messaging.IMessagingQueue;
import com.netflix.platform.messaging.IReceivedMessage;
import com.netflix.platform.messaging.MessagingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * T is whatever processBatchedMessages produces: a decoded Map, the body String, or the
 * IReceivedMessage itself, chosen by autoDecode and msgConsumeType; the casts to T are unchecked.
 */
public abstract class ANFCloudConsumer<T> implements INFMsgConsumer<T> {

	private static final int DISCOVERY_STATUS_CHECK_INTERVAL_MS = 30000;
	private static final String APPROXIMATE_NUMBER_OF_MESSAGES = "ApproximateNumberOfMessages"; 
	/**
	 * Upper limit on messages per receive; it also divides numInstances when the default wait is
	 * computed.
	 */
	private static final int AWS_BATCHSIZE = 10;
	
    @MonitorId
    private final String name;
    private final SQSManager sqsMgr;
    private String concurrentRequestorCounterName;
    private String concurrentProcessorCounterName;
    private static final int ERROR_WAIT_TIME = 10000;
    private static final String PROP_ERROR_WAIT_TIME = "netflix.messaging.cloud.receiveErrorWaitTime";
    /**
     * Read after each failed loop iteration and passed to Thread.sleep as milliseconds, with 10000
     * as the default.
     */
    private static FastProperty.IntProperty ERROR_WAIT_TIME_SECONDS = new FastProperty.IntProperty(PROP_ERROR_WAIT_TIME, ERROR_WAIT_TIME);
    
    private MonitorData monitorData;

    private volatile boolean stopped;
    private int batchSize = 1;

    private volatile boolean paused;
	private static final long PAUSE_SLEEP_TIME = 1 * 1000;  // 1 second

    private String destinationName;
    private boolean autoDecode;
    private NFMessagingPreferences.MsgConsumeType msgConsumeType;
    private List<String> recvMsgAttrs;
    private boolean autoAck;
	
    /**
     * Static, so these count threads in receive and in processing across all consumer instances in
     * the JVM; each new count is logged through Tracer.
     */
    static private AtomicInteger concurrentRequestors = new AtomicInteger(0);
	static private AtomicInteger concurrentProcessors = new AtomicInteger(0);	
	
	private static final ILog logger = LogManager.getLogger(ANFCloudConsumer.class);

    private MessageBatcher batcher;
    private int batchFillWaitTime = 10000;
    private int numInstances;
    private String statisticsPrefix;

	private static final String BATCH_FILL_WAIT_TIME_OVERRIDE_PROP = "batchFillWaitTimeOverride";
	private FastProperty BATCH_FILL_WAITTIME_OVERRIDE;
	private static final String BAD_BATCHFILL_WAITTIME_OVERRRIDE_COUNTER = "netflix.messaging.cloud.badBatchFillWaitTimeOverrideValue";
	
	private static final String BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME_PROP = "batchFillBoundedBackoffMaxWaitTime";
	private FastProperty BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME;
	private static final String BAD_BATCHFILL_BOUNDED_BACKOFF_WAITTIME_COUNTER = "netflix.messaging.cloud.badBatchFillBoundedBackoffWaitTimeValue";

	/**
	 * Bounded backoff state: waitCycle counts consecutive empty receives and
	 * currentBoundedWaitTime holds the last backoff wait. Both are reset by a non-empty receive.
	 */
	private AtomicInteger waitCycle = new AtomicInteger();
	int baseBoundedWaitTime = 250;
	private AtomicInteger currentBoundedWaitTime = new AtomicInteger(baseBoundedWaitTime);
	
	/**
	 * One daemon timer shared by the discovery checks of every instance.
	 */
	private static Timer timer = new Timer("DiscoveryStatusChecker", true);

	private static final String SQS_POLL_FREQUENCY_PROP = "netflix.messaging.cloud.consumer.sqsMetricPollFrequency";

	private final FastProperty.IntProperty sqsPollFrequency = new FastProperty.IntProperty(SQS_POLL_FREQUENCY_PROP, 60);
	

	private final ScheduledExecutorService sqsPollExcecutor = Executors.newSingleThreadScheduledExecutor(
	    new ThreadFactory() {
	        public Thread newThread(Runnable r) { //name the returned thread appropriately
	            Thread t = new Thread(r, "SQSMetricsPollThread");
	            t.setDaemon(true);
	            return t;
	        }
	});

	/**
	 * Written only by the poller thread, hence volatile; it stays 0 until the first poll.
	 */
	private volatile long queueDepth = 0;

	@com.netflix.monitoring.Monitor(dataSourceName = "sqsQueueDepth", type = DataSourceType.GAUGE)
	public long getCachedQueueDepth() {
		return queueDepth;
	}

	/** Inner class containing the Runnable task to be run on the scheduled task executor. */
	private class QueueDepthPoller implements Runnable {
		public void run() {
			try {
				// Failures are only logged so the task keeps its schedule, since an exception
				// escaping run would cancel later runs of a scheduleAtFixedRate task.
				queueDepth = getQueue().getApproximateNumberOfMessages();
			} catch (Throwable th) {
				logger.warn(String.format("cannot get queue depth: %s", destinationName), th);
			}

		}
	}		
	
	public ANFCloudConsumer(String name) throws Exception{

		this.name = name;		
		this.sqsMgr = SQSManager.getSQSManager();
        this.destinationName = NFMessagingPreferences.getDestinationName(name, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);		
		
		// Resolving the queue here makes a bad destination fail construction rather than the first
		// receive.
		getQueue(); // just to verify no exception is thrown
		
		this.batchSize = NFMessagingPreferences.getBatchSize(name, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);
		this.autoDecode = NFMessagingPreferences.isAutoDecode(name, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);
	    this.msgConsumeType = NFMessagingPreferences.getMsgConsumeType(name);
	    this.recvMsgAttrs = NFMessagingPreferences.getRecvMsgAttrs(name);
	    this.autoAck = NFMessagingPreferences.shouldAcknowledge(name);		
		this.batchFillWaitTime = NFMessagingPreferences.getBatchFillWaitTime(name, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);
		// Per-consumer properties under netflix.consumer.<name>.; getWaitTime reads both of them
		// again on each call.
		BATCH_FILL_WAITTIME_OVERRIDE = FastProperty.getInstance("netflix.consumer." + name + "." + BATCH_FILL_WAIT_TIME_OVERRIDE_PROP);
		logger.debug("netflix.consumer." + name + "." + BATCH_FILL_WAIT_TIME_OVERRIDE_PROP + " property value is:" + BATCH_FILL_WAITTIME_OVERRIDE.getInteger());
		BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME = FastProperty.getInstance("netflix.consumer." + name + "." + BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME_PROP);
		logger.debug("netflix.consumer." + name + "." + BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME_PROP + " property value is:" + BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME.getInteger());
		this.numInstances = NFMessagingPreferences.getIntProperty("numInstances", NFMessagingPreferences.CMPNT_TYPE_CONSUMER, name, 1);
		
        statisticsPrefix = "NFMessaging: receive:" + name + "-" + destinationName + ":";
        concurrentRequestorCounterName = statisticsPrefix + "requestorThreads:";
        concurrentProcessorCounterName = statisticsPrefix + "processorThreads:";
        
		synchronized(ANFCloudConsumer.class){
	        // A consumer must have monitor data for its stats
			if(this.monitorData == null){
				this.monitorData = NFMessagingPreferences.getMonitorData(name, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);
			}
		}     
		// The batcher calls processBatchedMessages with lists of received messages, so processing
		// and acknowledgement happen in that callback rather than in the receive loop.
		this.batcher = BatcherFactory.createBatcher("netflix.messaging.consumer."+this.name, new MessageProcessor<IReceivedMessage>() {
            @Override
            public void process(List<IReceivedMessage> messageList) {
            	processBatchedMessages(messageList);
            }
		});		
		
		// check whether to start the receiver threads or not
		if(NFMessagingPreferences.getBooleanProperty("pauseOnStartup", NFMessagingPreferences.CMPNT_TYPE_CONSUMER, name, false)){
			// no need to start receiver threads
			this.pause();
		}		
		
		// The first check runs after 30 seconds and then repeats every 30 seconds.
		if(NFMessagingPreferences.getBooleanProperty("consumeOnInstanceUp", NFMessagingPreferences.CMPNT_TYPE_CONSUMER, name, false)){
			// schedule a timer to check discovery status periodically
			timer.schedule(discoveryStatusChecker(), DISCOVERY_STATUS_CHECK_INTERVAL_MS, DISCOVERY_STATUS_CHECK_INTERVAL_MS);
		}

		
		QueueDepthPoller command = new QueueDepthPoller();
		// The period is read once here, so later changes to the poll-frequency property do not
		// alter the schedule; the first poll runs after one period.
		sqsPollExcecutor.scheduleAtFixedRate(command, sqsPollFrequency.get(), sqsPollFrequency.get(), TimeUnit.SECONDS);

		// Registration exposes the @MonitorId name and the sqsQueueDepth gauge.
		MonitorRegistry.getInstance().registerObject(this);		
	}

	/**
	 * The check is skipped when there is no discovery client or when the lookup does not return
	 * exactly one instance. Because it resumes whenever the instance is UP, it also clears a pause
	 * set by pauseOnStartup or by pause().
	 */
	private TimerTask discoveryStatusChecker(){
		return new TimerTask(){
			@Override
			public void run() {
				InstanceInfo instanceInfo = ApplicationInfoManager.getInstance().getInfo();
				DiscoveryClient discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
				if(discoveryClient == null){
					// discoveryClient is null, hence nothing to do here
					return;
				}
				List<InstanceInfo> discoveryInstanceInfoList = discoveryClient.getInstancesById(instanceInfo.getId());
				if(discoveryInstanceInfoList == null || discoveryInstanceInfoList.size() != 1){
					// cannot retrieve instance info for this application, hence nothing to do here 
					return;
				}
				InstanceInfo discoveryInstanceInfo = discoveryInstanceInfoList.get(0);
				// instance info found.
				// pause the consumer while the instance is not UP in discovery, resume otherwise
				if(!InstanceInfo.InstanceStatus.UP.equals(discoveryInstanceInfo.getStatus())){
					pause();
				}else{
				    resume();
				}
			}
		};
	}
	
	/**
	 * acknowledge starts from autoAck, and any exception from conversion or processMessages turns
	 * it off.
	 */
	private void processBatchedMessages(List<IReceivedMessage> eventList) {
		
		// acknowledge according to the auto-ack setting
		boolean acknowledge = autoAck;
		if (!acknowledge) {
			logger.debug("disable auto-ack, because property (netflix.consumer.<consumerName>.acknowledge) is set to false");
		}
		try {
			if(eventList == null || eventList.size() == 0){
				// An empty batch returns here, before the processor count is raised and before any
				// acknowledgement.
				return;
			}

			int inProcess = concurrentProcessors.incrementAndGet();

			new Tracer(concurrentProcessorCounterName, inProcess).stopAndLogTracer();

			String messageBody = null;
			Map eventMap = null;
			List<T> messageList = new ArrayList<T>();
			
            // A message with a null body, or whose getMessageBody throws NullPointerException, is
            // skipped but stays in eventList, so it is still deleted when the batch is
            // acknowledged.
            for (IReceivedMessage event : eventList) {
                try {
                    messageBody = event.getMessageBody();
                }
                catch (NullPointerException npe) {
                    continue;
                }
                if (messageBody == null) {
                    continue;
                }
                
                if (autoDecode) {
                    // Reset for each message so that a failed decode cannot re-add the previous
                    // message's map.
                    eventMap = null;
                    try {
                        eventMap = EventMessage.decodeMap(messageBody);
                    }
                    catch (Throwable e) {
                        logger.error("Corrupted message , could not decode :" + messageBody, e);
                        Counter.increment("PLATFORM:SQS:CORRUPTEDMESSAGE:" + destinationName);
                    }

                    if (eventMap != null) {
                        messageList.add((T) eventMap);
                    }
                }
                else {
                	// Without auto-decode, msgConsumeType picks either the body string or the
                	// whole IReceivedMessage as T. Any other type throws, and the Throwable catch
                	// turns that into an unacknowledged batch.
                	switch (msgConsumeType){
                	case MessageBody: 					
						messageList.add((T) messageBody);
                		break;
                	case IReceivedMessage:
						messageList.add((T) event);
                		break;
                	default:
                		throw new RuntimeException("non-supported msgConsumeType: " + msgConsumeType.name());
                	}    
                }
            }

			processMessages(messageList);

			if (monitorData != null) {
				// Counts every received message, including those skipped during conversion.
				monitorData.incRecordsProcessed(eventList.size());
			}
		} catch (NFFatalException fe){
		    logger.debug("caught NFFatalException: skipping ack to keep the msg in queue");
		    
		    // override default acknowledging behaviour to NOT acknowledge
			// this will keep the msg from being deleted from SQS and force a retry from SQS
		    acknowledge = false;
	    } catch (Throwable t) {

			// Other failures also leave the batch undeleted and are counted as errors.
			acknowledge = false;
			monitorData.incErrorCount();
			logger.error("Cannot process messages:", t);
			Counter.increment("PLATFORM:SQS:PROCESSMESSAGEFAILURE:" + destinationName);
		} finally {

			concurrentProcessors.decrementAndGet();
		}

		// Acknowledgement deletes all of eventList in one batch request; a failed delete is
		// counted but nothing is reprocessed.
		if (acknowledge) {
			try {
				this.acknowledgeMessages(eventList);
			} catch (Exception e) {
				monitorData.incErrorCount();
				logger.error(e);
				Counter.increment("PLATFORM:SQS:ACKMESSAGEFAILURE:" + destinationName);
			}
		}		
	}

	@Override
	public Integer call() throws Exception {
		// Each iteration waits while paused, receives one batch, passes it to the batcher, then
		// sleeps. kill() ends the loop only once the current iteration finishes.
		while(!stopped){

            try {
                // Polls the paused flag once a second and ignores interrupts, so only resume() or
                // kill() ends the wait.
                while(paused){
                    try {
                    	// stopped state flag needs to be checked again, so we dont wait if stopped
                    	if(stopped) break;
						Thread.sleep(PAUSE_SLEEP_TIME);
					} catch (InterruptedException e) {}
                }
                if(!stopped){
                	long waitTime = 0;
                	// receive and submit to the batcher
					Counter.increment(statisticsPrefix + "awsReceives");
                    List<IReceivedMessage> batchedMessages;
	                // The counter covers only the receive call, and the finally lowers it again
	                // even when receive throws.
	                int inProcess = concurrentRequestors.incrementAndGet();
					new Tracer(concurrentRequestorCounterName, inProcess).stopAndLogTracer();
                    try {
                        if (recvMsgAttrs != null && !recvMsgAttrs.isEmpty()) {
                        	batchedMessages = getQueue().receiveMessages(getSupportedBatchSize(), recvMsgAttrs);
                        }
                        else {
                        	batchedMessages = getQueue().receiveMessages(getSupportedBatchSize());
                        	
                        }
                    } finally {
						concurrentRequestors.decrementAndGet();
                    }
                    
                    if(batchedMessages == null || batchedMessages.size() == 0){
                    	logger.debug("received zero msgs");
						// An empty receive sleeps the full wait from getWaitTime, which also
						// advances the bounded backoff when that is configured.
						waitTime = getWaitTime();
                    } else{
                    	logger.debugf("received %d msgs", new Object[]{batchedMessages.size()});
                    	// process messageList
                    	processReceivedMessages(batchedMessages);
                    	// The sleep shrinks with how full the batch was. With 10 per receive, 4
                    	// received and a wait of 30000 ms, (10-4)*30000/10 = 18000 ms; a full
                    	// batch sleeps 0 ms and receives again at once.
                    	waitTime = ((getSupportedBatchSize() - batchedMessages.size()) * getWaitTime()) / getSupportedBatchSize();
                    	// reset the bounded backoff to default
                    	waitCycle.set(0);
                    	currentBoundedWaitTime.set(baseBoundedWaitTime);
                    }
                    try{
                    	new Tracer(statisticsPrefix + "waitTime", waitTime).stopAndLogTracer();
                    	Thread.sleep(waitTime);
                    }catch(InterruptedException ie){
                    	
                    }
                }

            } catch (Throwable e) {
            	
    			// Any failure in the iteration, receive errors included, is counted under a name
    			// with the cause's message appended, and the loop sleeps before retrying.
    			Counter.increment("NFMessaging:CLOUD_RECEIVE_ERROR" + (e.getCause() != null ? e.getCause().getMessage() : ""));
        		Thread.sleep(ERROR_WAIT_TIME_SECONDS.get());
            }

		}
		// Reached only after kill() sets stopped.
		return 1;
	}

	private void processReceivedMessages(List<IReceivedMessage> messageList){
        try {    
            // Batcher errors are logged so that the receive loop carries on.
            batcher.process(messageList, true);
        } catch(Throwable e) {
            logger.error(e);
        }
	}

	private int getWaitTime() {
		// The default wait grows by one batchFillWaitTime per ten instances: numInstances 25 and
		// batchFillWaitTime 10000 give (25/10 + 1) * 10000 = 30000 ms. A set override replaces
		// this value outright. Otherwise a set backoff ceiling switches to bounded backoff, which
		// uses this default only if reading the ceiling fails.
		int waitTime = (this.numInstances/AWS_BATCHSIZE + 1)*batchFillWaitTime;
		if(BATCH_FILL_WAITTIME_OVERRIDE.getInteger() != null){
			try{
				waitTime = BATCH_FILL_WAITTIME_OVERRIDE.getInteger();
			}catch(Exception e){
				com.netflix.logging.Counter.increment(BAD_BATCHFILL_WAITTIME_OVERRRIDE_COUNTER);
			}
		}else if(BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME.getInteger() != null){
				waitTime = getBoundedBackoffWaitTime(waitTime);
		}
		return waitTime;
	}
	
	private int getBoundedBackoffWaitTime(int defaultWaitTime) {
		int waitTime = defaultWaitTime;
		try{
			int waitTimeCeiling = BATCHFILL_BOUNDED_BACKOFF_MAX_WAITTIME.getInteger();
			int waitIndex = waitCycle.getAndIncrement();
			// Each empty cycle multiplies the previous wait by the cycle number, capped at the
			// ceiling. Starting from 250 with a ceiling of 2000, the waits are 250, 500, 1500,
			// then 2000.
			waitTime = (int) Math.min((long) currentBoundedWaitTime.get() * (waitIndex + 1), waitTimeCeiling);
			// set this as the new value
			currentBoundedWaitTime.set(waitTime);
			if(waitTime > waitTimeCeiling){
				waitTime = waitTimeCeiling;
			}
		}catch(Exception e){
			// If the ceiling cannot be read, for example when unboxing a null value, the default
			// wait passed in is returned.
			com.netflix.logging.Counter.increment(BAD_BATCHFILL_BOUNDED_BACKOFF_WAITTIME_COUNTER);
		}
		return waitTime;
	}
	
	private int getSupportedBatchSize(){
		// Caps the configured batch size at the ten-message limit of each receive.
		if(this.batchSize > AWS_BATCHSIZE){
			return AWS_BATCHSIZE;
		}else{
			return this.batchSize;
		}
	}
	
	public void acknowledgeMessages(List<IReceivedMessage> eventList) throws Exception {
		if(eventList != null){
            // deleteMessageBatch returns the messages it could not delete; they are only logged,
            // not retried.
            List<IReceivedMessage> failedMsgs = getQueue().deleteMessageBatch(eventList);
            if(!failedMsgs.isEmpty())
            {
                logger.errorf("failed to delete %d msgs out of total %d in batch request",
                              new Object[]{failedMsgs.size(), eventList.size()});
            }
		}
	}

	/* Sub Class has to implement this method to process a batch of messages */
	public abstract void processMessages(List<T> messages) throws Exception;


	@Override
	public void kill() {
		// The receive loop checks this flag at its top and inside the pause wait, so a receive or
		// sleep already in progress finishes first.
		this.stopped = true;
		this.monitorData.status = MonitorData.STATUS_STOPPED;
	}

	@Override
	public void pause() {
		this.paused = true;
		this.monitorData.status = MonitorData.STATUS_PAUSED;
	}

	@Override
	public void resume() {
		this.paused = false;
		this.monitorData.status = MonitorData.STATUS_RUNNING;
	}

	@Override
	public void setBatchSize(int batchSize){
		// Read at every receive through getSupportedBatchSize, so the new size applies from the
		// next cycle.
		this.batchSize = batchSize;	
	}
	
	/**
	 * Unlike getCachedQueueDepth, getMessageDepth and getQueueDepth query the queue on each call
	 * and wrap any failure in a RuntimeException.
	 */
	@Override
	public int getMessageDepth() {
		try {
			IMessagingQueue queue = this.getQueue();
			return queue.getDepth();
		} catch (Throwable th) {
				throw new RuntimeException("failed to get queue depth", th);
		} 
	}	
			
	@Override
	public long getQueueDepth(){
		try {
			IMessagingQueue queue = this.getQueue();
			return queue.getApproximateNumberOfMessages();
		} catch (Throwable th) {
				throw new RuntimeException("failed to get queue depth", th);
		} 
	}	

	/**
     * @return destination name this consumer is consuming
     */
    public String getDestinationName() {
        return destinationName;
    }

	protected IMessagingQueue getQueue() throws MessagingException, ComponentException {
		// The queue is resolved through the SQS messaging service on every call rather than
		// cached.
		return sqsMgr.getSQSMessagingService().getOrCreateQueue(destinationName);
	}
	
}
