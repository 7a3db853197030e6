package com.netflix.logging.messaging;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.PayloadType;
import com.netflix.logging.Tracer;
import com.netflix.logging.dto.EventMessage;
import com.netflix.messaging.JMSHeartBeatManager;
import com.netflix.messaging.NFMessagingManager;
import com.netflix.platform.core.PlatformManager;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Sends messages to JMS Destinations
 * 
 */
public class MessageDestinationDispatcher implements JMSHeartBeatManager.JMSServerStatusChangeListener {

	private static final ILog LOGGER = LogManager.getLogger(MessageDestinationDispatcher.class);
	public static final String BATCHER_PREFIX = "com.netflix.logging";
	
	private static final String LOGGING_PAYLOAD_TYPE = "netflix.logging.messaging.payloadType";
	private static final int EVENTTYPE_POS = 3;
	private static final int EVENT_PROPERTY_POS = EVENTTYPE_POS + 1;
	private static final String PROP_LOGGING_BATCH_SEND = "netflix.logging.batchSend";
	private static final String LOGGING_PROPERTIES_DELIMITER = "\\.";
	private static final String LOGGING_PRODUCER_PACKAGE = "logging.netflix.producer";
	protected static final String DEFAULT_EVENT_TYPE = "DEFAULT";
	public static final String LOGGING_COMPONENT = "DEFAULT";
	private static final PayloadType DEFAULT_PAYLOAD_TYPE = getDefaultPayLoadType();
	
	
	/**
	 * boolean variable to maintain whether
	 * destination is up/down
	 */
	protected volatile static boolean isDestinationDown = false;


	
	/**
	 * Map to keep a reference of various event
	 * types vs their properties
	 */
	protected static Map<String, EventTypeProperties> eventTypePropertiesMap = new HashMap<String, MessageDestinationDispatcher.EventTypeProperties>();
	
	/**
	 * Indicates whether the this instance has 
	 * been initialized
	 */
	private boolean isInitialized = false;
	
	/**
	 * Whether Logging should send in batchMode
	 * By default it is false
	 */
	private final FastProperty.BooleanProperty batchSendProp = new FastProperty.BooleanProperty(PROP_LOGGING_BATCH_SEND, false);
	
	private final MessageBatcher batcher;

	public MessageDestinationDispatcher() {
		batcher = initializeBatcher();
	}
	
	private MessageBatcher initializeBatcher(){
		return BatcherFactory.createBatcher(BATCHER_PREFIX, new MessageProcessor<Object>() {
			@Override
			public void process(List<Object> objectList) {
				try {
					// Messaging starts lazily on the first processed batch. startMessagingManager
					// is synchronized and checks the flag again, so concurrent batches start it
					// once.
					if(!isInitialized){
						startMessagingManager();
					}
					if(objectList == null || objectList.isEmpty())
						return;
					
					// The flag is read on every call, so a property change applies from the next
					// batch.
					if (batchSendProp.get()) {
						// batch send mode
						sendBatch(objectList);
					}else {
						// single send mode
						sendSingle(objectList);
					}
				}catch (Throwable th) {
					// Any failure only prints a stack trace. Messages in this list are not retried
					// or handed back to the batcher.
					th.printStackTrace();
				}
			}

			private void sendBatch(List<Object> objectList) throws Exception {
				LOGGER.debug("batch send mode");
				Map<String, List<String>> eventMap = Maps.newHashMap();
				for (Object obj : objectList) {
					// Non-serializable objects are skipped silently, in both send modes.
					if(!Serializable.class.isInstance(obj))
						continue;
					
					Serializable sobj = (Serializable)obj;
					String queueName = getQueueName(sobj);
					Serializable message = getMessage(sobj);
					
					List<String> msgList = eventMap.get(queueName);
					if(msgList == null){
						msgList = Lists.newArrayList();
						eventMap.put(queueName, msgList);
					}
					
					// Batch mode needs every message to resolve to a String (STRING payload). A
					// map payload fails this cast before any queue is sent, so the whole list is
					// dropped in process.
					msgList.add((String)message);
				}
				for (Map.Entry<String, List<String>> entry : eventMap.entrySet()){
					LOGGER.debugf("batch send: queueName = %s, msgNum = %d", entry.getKey(), entry.getValue().size());
					sendMessageBatch(entry.getKey(), entry.getValue());
				}
			}

			private void sendSingle(List<Object> objectList) throws Exception {
				LOGGER.debug("single send mode");
				for (Object obj : objectList) {
					if(!Serializable.class.isInstance(obj))
						continue;
					
					Serializable sobj = (Serializable)obj;
					String queueName = getQueueName(sobj);
					Serializable message = getMessage(sobj);
					sendMessage(message, queueName);
				}
			}
			
		});
	}
	private static PayloadType getDefaultPayLoadType() {
		try{
			// Reads the payload type name from configuration, defaulting to HASHMAP. A name that
			// is not a PayloadType constant yields null.
			return PayloadType.valueOf(NetflixConfiguration.getInstance().getString(LOGGING_PAYLOAD_TYPE,
                    PayloadType.HASHMAP.name()));
		}catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Hands the supplied message to the batcher for processing.
	 * 
	 * @param message
	 *            Message to be processed
	 * @throws Exception
	 */
	public void processMessage(Serializable message) throws Exception {
		if(batcher == null){
			throw new Exception("The Logging Batcher seems to be not initialized ! ");
		}
		batcher.process(message);
	}
	
	/**
	 * Get the actual message to transfer
	 * 
	 * @param message
	 * @return
	 */
	protected Serializable getMessage(Serializable message) {
		String eventType = getEventType(message);
		EventTypeProperties typeProperties = eventTypePropertiesMap.get(eventType);
		PayloadType payloadType = null;
		if(typeProperties != null){
			payloadType = typeProperties.getPayloadType();
		}else{
			payloadType = DEFAULT_PAYLOAD_TYPE;
		}
		
		// Only STRING converts the map into its EventMessage text. Every other payload type sends
		// the map unchanged.
		if(payloadType.equals(PayloadType.STRING)){
			EventMessage eventMessage = new EventMessage((HashMap)message);
			message = eventMessage.getMessage();
		}
		return message;
	}
	
	/**
	 * Send the message to the given queue
	 * 
	 * @param message
	 * @param queueName
	 * @throws Exception
	 */
	protected void sendMessage(Serializable message, String queueName) throws Exception {
		// While the destination is down, messages are dropped, not buffered.
		if(isDestinationDown) return;
		sendLogMessageToDestination(queueName, message);
	}
	
	/**
	 * Logic to send log message to destination or other streams. This can be
	 * overriden to send message to file, console etc depending on the user
	 * case.
	 * 
	 * @param queueName
	 * @param message
	 *            Message to be sent
	 * @throws Exception
	 */
	protected void sendLogMessageToDestination(String queueName, Serializable message) throws Exception{
		Tracer tracer = Tracer.startNewTracer("NFMessagingManager.sendNonPersistentMessage");
		try {
			NFMessagingManager.sendNonPersistentMessage(queueName, message);
		} finally {
			// Stopping the tracer in finally logs the timing even when the send throws.
			tracer.stopAndLogTracer();
		}
	}
	
	/**
	 * Send the messages to the given queue
	 * 
	 * @param messages
	 * @param queueName 
	 * @throws Exception
	 */
	private void sendMessages(List<Serializable> messages, String queueName) throws Exception {
		if(isDestinationDown) return;
		if (messages.size() <= 0)
			return;
		// delivery mode passed to the messaging manager
		int mode = 2;
		// A failure in this size trace is ignored so that it can never block the send.
		try {
			new Tracer("NFMessageStream messages.size [messages, not msec]",
					messages.size()).logTracer();
		} catch (Exception e) {
		}
		Tracer tracer = Tracer
				.startNewTracer("NFMessagingManager.sendMessages; message "
						+ mode);
		try {
			NFMessagingManager.sendMessages(queueName, (ArrayList<Serializable>) messages, mode);
		} finally {
			tracer.stopAndLogTracer();
		}
	}
	
	/**
	 * Send a batch of messages to the given queue
	 * 
	 * @param queueName
	 * @param messageList
	 * @throws Exception
	 */
	private void sendMessageBatch(String queueName, List<String> messageList) throws Exception {
		if(isDestinationDown) return;
		if (messageList.size() <= 0)
			return;
		// delivery mode passed to the messaging manager
		int mode = 2;
		// A failure in this size trace is ignored so that it can never block the send.
		try {
			new Tracer("NFMessageStream messageList.size [messageList, not msec]",
					messageList.size()).logTracer();
		} catch (Exception e) {
		}
		Tracer tracer = Tracer
				.startNewTracer("NFMessagingManager.sendMessageBatch; message "
						+ mode);
		try {
			NFMessagingManager.sendMessageBatch(queueName, messageList, mode);
		} finally {
			tracer.stopAndLogTracer();
		}
	}

	/**
	 * Gets the queue name to send the message to. By default returns the queue
	 * name associated with the eventType, as configured in properties. If
	 * queueName for the message is not available (association is not available)
	 * , then the topic with default event type will be used.
	 * 
	 * @param message
	 * @return
	 * @throws Exception
	 */
	protected String getQueueName(Serializable message) throws Exception {

		EventTypeProperties eventTypeProperties = null;
		String queueName = null;
		String eventType = null;
		
		eventType = getEventType(message);
		
		eventTypeProperties = eventTypePropertiesMap.get(eventType);
		
		if(eventTypeProperties != null){
			queueName = eventTypeProperties.getDestinationName();
		}
		
		//set the default queueName in case the above is null...
		if(queueName == null){
			// A "DEFAULT" event type must be configured. Without it, any message whose type has no
			// destination fails with a NullPointerException.
			queueName = eventTypePropertiesMap.get(DEFAULT_EVENT_TYPE).getDestinationName();
		}
		
		return queueName;
	}

	/**
	 * Get the event type associated with the message
	 * 
	 * @param message
	 * @return
	 */
	protected String getEventType(Serializable message) {
		// Messages must be HashMaps. A missing event type gives null, which matches no entry and
		// falls back to the defaults.
		return (String)((HashMap)message).get(EventAttribute.EVENT_TYPE);
	}

	/**
	 * Gets the queue name to send the message to. By default returns the queue
	 * name associated with the eventType, as configured in properties. If
	 * queueName for the message is not available (association is not available)
	 * , then the topic with default event type will be used.
	 * 
	 * @param message
	 * @return
	 * @throws Exception
	 */
	protected String get(Serializable message) throws Exception {

		EventTypeProperties eventTypeProperties = null;
		String queueName = null;
		String eventType = null;
		
		eventType = getEventType(message);
		
		eventTypeProperties = eventTypePropertiesMap.get(eventType);
		
		if(eventTypeProperties != null){
			queueName = eventTypeProperties.getDestinationName();
		}
		
		//set the default queueName in case the above is null...
		if(queueName == null){
			queueName = eventTypePropertiesMap.get(DEFAULT_EVENT_TYPE).getDestinationName();
		}
		
		return queueName;
	}

	/**
	 * Initializes the event type properties and starts the messaging
	 * component, once per instance.
	 */
	private synchronized void startMessagingManager() {
		if(isInitialized) return;
		LOGGER.info("STARTING MESSAGING MANAGER");
		try{
			//Iterate Logging properties, identify messges
			//producer related messages
			Properties properties = LogManager.getProperties();
			String propertyName = null,propertyValue = null;
			Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
			Properties messagingProperties = new Properties();
			
			for (Map.Entry<Object, Object> entry : entrySet) {
				propertyName  = (String) entry.getKey();
				propertyValue = (String) entry.getValue();
				// This matches the package text anywhere in the key, not only as a prefix. Segment
				// positions assume the key starts with it.
				if(propertyName.indexOf(LOGGING_PRODUCER_PACKAGE) != -1){
					populateEventTypeProperties(propertyName, propertyValue);
				}
			}
			properties.putAll(messagingProperties);
			
			NetflixConfiguration config = NetflixConfiguration.getInstance();
			//This is the namespace for all Logging related properties at
			//Platform level
			String loggingNamespace = config.getString("LOGGING.namespace");
			Configuration msgPropsForLoggingConf = config.subset(loggingNamespace);
			
			messagingProperties.putAll(PlatformManager.getInstance().getGeneralMessagingProps());
			// Logging-namespace properties are added last, so they override general messaging
			// properties with the same key.
			messagingProperties.putAll(NetflixConfiguration.getProperties(loggingNamespace, msgPropsForLoggingConf));
			
			startMessagingComponent(messagingProperties);
		}catch (Throwable th) {
			LOGGER.error(th);
		}
		// This is set even when startup threw, so a failed start is not retried until
		// stopMessagingManager resets the flag.
		isInitialized = true;
		//reset to "destinationDown=false"
		//since messaging manager initialized
		isDestinationDown = false;
	}

	/**
	 * Start messaging framework by registering callback for heartbeat
	 * 
	 * @param messagingProperties
	 */
	protected void startMessagingComponent(Properties messagingProperties) {
		// start messaging manager with default component and properties
		NFMessagingManager.start(LOGGING_COMPONENT, messagingProperties);

		LOGGER.info("Registering heartbeat for :" + this.getJNDIUrl()
				+ " " + this.getLogicalName());

		JMSHeartBeatManager.register(this);
	}

	/**
	 * If the property name relates to it, populate the property for eventType
	 * 
	 * @param name
	 * @param value
	 */
	private static void populateEventTypeProperties(String name, String value){
		String eventType = null;
		String[] tokens = name.split(LOGGING_PROPERTIES_DELIMITER);
		
		// Keys are split on dots, so "logging.netflix.producer.ORDER.destinationName" gives
		// tokens[3] = "ORDER" (event type) and tokens[4] = "destinationName" (field). A key with
		// fewer than four segments is skipped.
		if(EVENTTYPE_POS >= tokens.length) return;
		eventType = tokens[EVENTTYPE_POS];
		
		//check if there exists a property. We already know the name has logging.netflix.producer
		//in it. So just do some validations
		if(EVENT_PROPERTY_POS >= tokens.length) return;
		
		String eventProperty = tokens[EVENT_PROPERTY_POS];	
		EventTypeProperties properties = eventTypePropertiesMap.get(eventType);
		if(properties == null){
			properties = new EventTypeProperties();
			properties.setEventType(eventType);
			eventTypePropertiesMap.put(eventType, properties);
		}
		// The property segment must match a declared field of EventTypeProperties exactly; unknown
		// names are ignored. Every value is stored as a String, so payloadType is only checked
		// later, when getPayloadType calls valueOf.
		properties.setPropertyByReflection(eventProperty, value);
	}
	
	public void stopMessagingManager() {
		// remove batcher
		String batcherName = BATCHER_PREFIX;
		MessageBatcher batcher = BatcherFactory.getBatcher(batcherName);
		if(batcher != null){
			// stop batcher first, and then remove
			batcher.stop();
		}
		BatcherFactory.removeBatcher(batcherName);
		
		LOGGER.info("STOPPING MESSAGING MANAGER");
		NFMessagingManager.stop(LOGGING_COMPONENT);
		isInitialized = false;
		// Clearing the map makes the next start rebuild event types from current properties.
		eventTypePropertiesMap.clear();
	}

	/**
	 * Holds transport properties associated with a particular eventType
	 * 
	 */
	protected static final class EventTypeProperties {

		private String eventType;
		private String destinationName;
		private String namingUrl;
		private String namingFactory;
		/**
		 * Each new instance starts with the configured default payload type until a payloadType
		 * property overrides it.
		 */
		private String payloadType = DEFAULT_PAYLOAD_TYPE.name();

		public void setPropertyByReflection(String eventProperty, String value) {
			
			LOGGER.info("Setting the property for :"+eventProperty+" to :"+value +
					" and eventType "+eventType);
			
			try {
				Field field = getClass().getDeclaredField(eventProperty);
				field.setAccessible(true);
				field.set(this, value);
			} catch (Exception e) {
				//do nothing
			}
		}

		public EventTypeProperties() {

		}

		/**
		 * @return the payloadType
		 */
		public PayloadType getPayloadType() {
			return PayloadType.valueOf(payloadType);

		}

		public String getEventType() {
			return eventType;
		}

		public void setEventType(String eventType) {
			this.eventType = eventType;
		}

		public String getDestinationName() {
			return destinationName;
		}

		public void setDestinationName(String destinationName) {
			this.destinationName = destinationName;
		}

		/**
		 * @return the namingUrl
		 */
		public String getNamingUrl() throws ConfigurationException, FileNotFoundException {
			// A per-event-type value wins. Otherwise the global JNDI provider URL is used.
			if(namingUrl != null) return namingUrl;
			return NetflixConfiguration.getInstance().getString("java.naming.provider.url");
		}

		/**
		 * @return the namingFactory
		 */
		public String getNamingFactory() throws ConfigurationException, FileNotFoundException {
			// A per-event-type value wins. Otherwise the global initial context factory is used.
			if(namingFactory != null) return namingFactory;
			return NetflixConfiguration.getInstance().getString("java.naming.factory.initial");
		}

		/**
		 * @param namingUrl
		 *            the namingUrl to set
		 */
		public void setNamingUrl(String namingUrl) {
			this.namingUrl = namingUrl;
		}

		public void setPayloadType(String payloadType){
			this.payloadType = payloadType;
		}
		
		/**
		 * @param namingFactory
		 *            the namingFactory to set
		 */
		public void setNamingFactory(String namingFactory) {
			this.namingFactory = namingFactory;
		}
	}



	@Override
	public String getJNDINamingFactory() {
		try {
			// JNDI settings always come from the "DEFAULT" event type. This is read while
			// registering the heartbeat, so that entry must exist before startMessagingComponent
			// runs.
			return eventTypePropertiesMap.get(DEFAULT_EVENT_TYPE).getNamingFactory();
		} catch (Exception e) {
			throw new RuntimeException("Could not find JNDI Naming Factory for logging :" + e);
		}
	}

	@Override
	public String getJNDIUrl() {
		try {
			return eventTypePropertiesMap.get(DEFAULT_EVENT_TYPE).getNamingUrl();
		} catch (Exception e) {
			throw new RuntimeException("Could not find JNDI URL for logging :" + e);
		}
	}

	@Override
	public String getLogicalName() {
		return LOGGING_COMPONENT;
	}

	@Override
	public void notifyChange(boolean up) {
		if(up){
			LOGGER.warn("The message bus communication has started. Will continue logging!");
		}else{
			LOGGER.warn("The message bus communication has gone down. Will stop logging !");
		}
		// This runs on the heartbeat's thread. The field is volatile so batcher threads see the
		// change without locking.
		isDestinationDown = !up;
	}
}
