/*
 * Sends messages through pooled JMS producers and builds the per-consumer destination handles for
 * a messaging manager. Persistent and store-and-forward (SAF) sends get an NFProducerPool from
 * getProducerPool. That method maps a destination or producer name to a pool name and chooses SAF
 * or direct. It builds a missing pool under a lock through getProducerHandle and createProducer.
 * Other non-persistent sends go to the inherited batched senders. Producer and consumer ESBHandles
 * live in two name-keyed maps that the throttle methods, getConnDistribution and removeESBHandles
 * read or change.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.core.PlatformManager;
import com.netflix.sysutil.Throttler;
import com.netflix.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Message;

public final class JMSManager extends ANFMessagingManager {
   private static final ILog LOGGER = LogManager.getLogger(JMSManager.class);

   /**
    * Consumer handles keyed by consumer name. initConsumerHandle fills this map; setConsumerSpeed,
    * stopThrottle, getConnDistribution and removeESBHandles read or change it.
    */
   protected HashMap<String, ESBHandle> consumerESBHandles;
   /**
    * Producer handles. getProducerHandle stores each one under its plain producer name, and
    * getProducerPool stores it again under the pool name. For SAF producer "orders" the same
    * handle therefore sits under both "orders" and "SAF-orders".
    */
   protected HashMap<String, ESBHandle> producerESBHandles;
   /**
    * Set once in the constructor to the moment this manager was built.
    */
   protected Date startTime;

   public JMSManager() {
      this.consumerESBHandles = new HashMap<String, ESBHandle>();
      this.producerESBHandles = new HashMap<String, ESBHandle>();
      this.startTime = Calendar.getInstance().getTime();
   }

   @Override
   protected ESBHandle getProducerHandle(String componentName, String producerName, boolean saf) {

      PlatformManager platformManager = PlatformManager.getInstance();
      if (platformManager.getComponentInitializedList().contains(PlatformManager.COMPONENT_MESSAGING)) {
         ESBHandle esbHandle = new ESBHandle(saf ? "SAF-" + componentName : componentName, saf ? "SAF-" + producerName : producerName, producerName, saf);
         createProducer(esbHandle);
         // Producers whose name contains "heartBeat" are not themselves registered with
         // JMSHeartBeatManager.
         if (!producerName.contains("heartBeat")) {
            LOGGER.info("Registering heartbeat listener for " + esbHandle.getJNDIUrl() + " and for producer " + producerName);
            JMSHeartBeatManager.register(esbHandle);
         }
         LOGGER.info("Adding ESB Handle for  " + producerName);
         // Keyed by the unprefixed producer name even for SAF handles.
         producerESBHandles.put(producerName, esbHandle);
         return esbHandle;
      }
      else {
         throw new RuntimeException("MESSAGING component is not in the list of components to init in platform");
      }
   }

   /**
    * Reads consumer settings from properties and returns a QueueHandle or a TopicHandle. The
    * secure flag is read under propName. Batch and destination keys are read under propertyPrefix.
    * Broken-connection and reconnect timings use NFMessagingPreferences consumer property names,
    * with NFConnectionChecker defaults. Example: prefix "p" with no matching keys gives batchSize
    * 1, batchFillWaitTime 1 and destinationType "queue", so the result is a QueueHandle.
    */
   private ESBHandle getConsumerHandle(String componentName, Properties properties, String propertyPrefix, String destinationName, String consumerClassName, String errQueueName,
                                       String propName, String logicalName) {
      ESBFactory factory = null;
      PropertyUtils.getProperty(properties, propName + ".connectionFactory" , "com.netflix.global.connectionfactory.default");

      boolean isSecure = PropertyUtils.getBooleanProperty(properties, propName + "." + "secure", false);
      // The rate key netflix.messaging.defaultSpeed is the same one stopThrottle later resets the
      // throttler to.
      Throttler throttler = new Throttler(PropertyUtils
            .getIntProperty(properties, "netflix.messaging.defaultSpeed", NFMessagingPreferences.DEFAULT_SPEED));
      long waitTimeToMarkConnBroken = PropertyUtils.getLongProperty(properties, NFMessagingPreferences
            .getPropName("waitTimeToMarkConnBroken", NFMessagingPreferences.CMPNT_TYPE_CONSUMER),
            NFConnectionChecker.WAIT_TIME_TO_MARK_CONN_BROKEN);
      long reconnectTimeInterval = PropertyUtils.getLongProperty(properties, NFMessagingPreferences
            .getPropName("reconnectTimeInterval", NFMessagingPreferences.CMPNT_TYPE_CONSUMER),
            NFConnectionChecker.RECONNECT_TIME_INTVL);
      int batchSize = PropertyUtils.getIntProperty(properties, propertyPrefix + "." + "batchSize", 1);
      int batchFillWaitTime = PropertyUtils.getIntProperty(properties, propertyPrefix + "." + "batchFillWaitTime", 1);
      String destinationType = PropertyUtils.getProperty(properties, propertyPrefix + "." + "destinationType", "queue");

      // The match ignores case, so "Queue" also picks a queue. Any other value, including a
      // misspelling, builds a topic handle.
      if (destinationType.equalsIgnoreCase("queue")) {
         //create a queue handle
         return new QueueHandle(componentName, logicalName, doMultiplexing(NFMessagingPreferences.CMPNT_TYPE_CONSUMER), NFMessagingPreferences.getMonitorData(logicalName,
               NFMessagingPreferences.CMPNT_TYPE_CONSUMER), throttler, factory, destinationName, waitTimeToMarkConnBroken, reconnectTimeInterval, isSecure,
               consumerClassName, errQueueName, batchSize, batchFillWaitTime, this.preferences, logicalName);
      } else {
         // Init topic handle
         boolean isDurableSub = PropertyUtils.getBooleanProperty(properties, propertyPrefix + "." + "durable", false);
         String durableSubName = PropertyUtils.getProperty(properties, propertyPrefix + "." + "subscriberName");
         String durableSubClientID = PropertyUtils.getProperty(properties, propertyPrefix + "." + "clientID");

         // A durable subscription needs both a subscriber name and a client ID, and a blank or
         // missing one throws before any handle exists. Non-durable topics may leave both unset.
         if (isDurableSub) {
            if (StringUtils.isBlank(durableSubName))
               throw new NFMessagingException("Subscriber name property not specified for durable subscriber to " + destinationName);
            if (StringUtils.isBlank(durableSubClientID))
               throw new NFMessagingException("Subscriber clientID property not specified for durable subscriber to " + destinationName);
         }
         return new TopicHandle(componentName, logicalName, doMultiplexing(NFMessagingPreferences.CMPNT_TYPE_CONSUMER), NFMessagingPreferences.getMonitorData(logicalName,
               NFMessagingPreferences.CMPNT_TYPE_CONSUMER), throttler, factory, destinationName, waitTimeToMarkConnBroken, reconnectTimeInterval, isSecure,
               consumerClassName, errQueueName, batchSize, batchFillWaitTime, this.preferences, logicalName, isDurableSub, durableSubName, durableSubClientID);
      }
   }

   /**
    * Combines the general messaging properties with the producer-specific ones for the handle's
    * logical name. The producer values win on duplicate keys because their putAll runs second. It
    * then puts a new NFProducerPool into the inherited producers map under the handle's name.
    */
   protected void createProducer(ESBHandle esbHandle) throws NFMessagingException {
      int batchSize = esbHandle.batchSize;

      Properties propOverrides = new Properties();
      // Copying into a fresh Properties keeps the overrides from changing the shared general
      // properties.
      propOverrides.putAll(NFMessagingPreferences.generalMessagingProps);

      Properties producerProperty = NFMessagingPreferences.getProperties(esbHandle.logicalName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
      if (producerProperty != null)
         propOverrides.putAll(producerProperty);

      if (esbHandle == null)
         throw new NFMessagingException("No destination handle for " + esbHandle.destinationName);

      MonitorData monitorData = esbHandle.monitorData;

      // A handle without monitor data is rejected before a pool is created.
      if (monitorData == null)
         throw new NFMessagingException("No monitor data for " + esbHandle.destinationName);

      String poolName = esbHandle.isSafEnabled() ? "SAF-" + esbHandle.destinationName : esbHandle.destinationName;
      LOGGER.info("ResourcePool properties :" + propOverrides);
      LOGGER.info("Putting " + esbHandle.name + " into the producer list");
      producers.put(esbHandle.name, new NFProducerPool(esbHandle, batchSize, propOverrides, esbHandle.destinationName));
   }

   /**
    * Changes the rate of one consumer's throttler. An unknown consumer name throws
    * NFMessagingException.
    */
   protected void setConsumerSpeed(String consumerName, int msgPerSecond) {
      ESBHandle esbHandle = consumerESBHandles.get(consumerName);
      if (esbHandle == null)
         throw new NFMessagingException("Consumer for" + consumerName + "does not exist");
      esbHandle.throttler.setDefaultMessagesPerSecond(msgPerSecond);
   }

   protected void stopThrottle(String consumerName) {
      ESBHandle esbHandle = consumerESBHandles.get(consumerName);
      if (esbHandle == null)
         throw new NFMessagingException("Consumer for" + consumerName + "does not exist");
      // Resets the throttler to the configured default rate, the same key getConsumerHandle built
      // it with, rather than removing the limit.
      int defaultSpeed = JMSManager.preferences.getIntProperty("netflix.messaging.defaultSpeed");
      esbHandle.throttler.setDefaultMessagesPerSecond(defaultSpeed);
   }

   protected NFProducerPool getProducerPool(String destinationName, boolean saf) {
      // Treats the given name as a destination name.
      return getProducerPool(destinationName, saf, IMessagingManager.DestinationType.DESTINATION_NAME);
   }

   /**
    * Resolves the name into a destination name and a producer name according to destinationType,
    * then settles SAF. A SAF request is dropped when SAF is not enabled in the producer's
    * properties, and a direct request is upgraded when the producer is SAF-eligible. Example:
    * producer "orders" with saf=true and SAF enabled looks up pool "SAF-orders"; with SAF not
    * enabled it looks up "orders".
    */
   public NFProducerPool getProducerPool(String name, boolean saf, IMessagingManager.DestinationType destinationType) {
      String destinationName  =null, producerName = null;
      if(destinationType.equals(IMessagingManager.DestinationType.PRODUCER_NAME)) {
         producerName = name;
         destinationName = NFMessagingPreferences.getDestinationName(producerName);
      } else {
         destinationName = name;
         producerName = NFMessagingPreferences.getProducerName(destinationName);
      }
      String poolName = producerName;

      // Without a producer name the destination cannot be mapped to a pool, so the error shows the
      // property layout that is expected.
      if (producerName == null)
         throw new RuntimeException("You are trying to send messages to this destination :" + destinationName +
               ". But you have not defined your configuration correctly. The configuration should be similar to this. \r\n" +
               "netflix.producer.names=myProducer \r\n" + "netflix.producer.myProducer.destinationName=myDestination");

      String jndiUrl = NFMessagingPreferences.getJNDIUrl(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);

      NFProducerPool producerPool = null;
      if ((saf) && (!SAFManager.isSAFPropertyEnabled(producerName))) {
         saf = false;
      } else if ((!saf) && (SAFManager.isSAFEligible(producerName))) {
         saf = true;
      }

      // Direct sends fail fast when the heartbeat manager reports the JMS server at this JNDI URL
      // as down. Heartbeat destinations skip the check, so they can still be sent while the server
      // is marked down.
      if ((!saf) && (!JMSHeartBeatManager.isHeartBeatDestination(destinationName, jndiUrl)) && (!JMSHeartBeatManager.isJMSServerup(jndiUrl)))
         throw new RuntimeException("The ESB is down for " + destinationName + " and for JNDI url " + jndiUrl);
      if (saf) {
         poolName = "SAF-" + producerName;
      }

      // Double-checked lookup. The first get serves the usual case without locking. The second
      // get, inside synchronized(this), stops two threads that both saw null from building the
      // same pool twice.
      producerPool = producers.get(poolName);
      
      if (producerPool == null)
         synchronized (this) {
            producerPool = producers.get(poolName);
            if (producerPool == null) {
               if (saf)
                  LogManager.info(" Looks like the SAF pool is not initialized ! Trying to initialize it now for " + destinationName);
               else
                  LogManager.info("Looks like the direct pool is not initialized for " + destinationName);
               ESBHandle esbHandle = null;

               // May throw if messaging is not initialized. On success the pool is read back from
               // the producers map, where createProducer placed it under the handle's name.
               esbHandle = getProducerHandle(producerName, producerName, saf);
               producerESBHandles.put(poolName, esbHandle);
               producerPool = producers.get(poolName);
            }
         }
      return producerPool;
   }

   public void sendMessage(String destinationName, Serializable message) throws NFProducerException,

   NFMsgNetworkException {
      // A Serializable message without a flag is sent as persistent.
      sendMessage(destinationName, message, true);
   }

   @Override
   public void sendMessage(String destinationName, final INFMessageWriter writer, boolean persistent) throws NFProducerException,
   NFMsgNetworkException {
      NFProducerPool producerPool = null;
      NFProducer producer = null;
      boolean saf = false;

      try {
         // The SAF request set here can still be dropped inside getProducerPool when SAF is not
         // enabled for the producer.
         if ((persistent) || (SAFManager.isSAFEnabled(destinationName))) {
            saf = true;
            producerPool = getProducerPool(destinationName, saf);
            producer = producerPool.getProducer();
            if (producer == null)
               throw new NFMessagingException("Producer Pool exhausted");

            producer.sendMessage(writer, persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
         } else {
            sendBatchedNonPersistentMessage(destinationName, writer);
         }
      } catch (final Exception e) {
         final NFProducer finalProducer = producer;
         SendExceptionHandler sendExceptionHandler = new SendExceptionHandler(writer, destinationName, e, persistent) {
            @Override
            public void send() {
               finalProducer.sendMessage((INFMessageWriter) o, DeliveryMode.PERSISTENT);
            }
         };
         sendExceptionHandler.handleException();
      } finally {
         // The release runs whether the send succeeded or failed, so a borrowed producer goes back
         // to its pool.
         if (producerPool != null)
            producerPool.releaseProducer(producer);
      }
   }

   @SuppressWarnings("rawtypes")
   @Override
   public void sendMessage(String destinationName, final Serializable message, boolean persistent) throws NFProducerException,NFMsgNetworkException {
	   NFProducerPool producerPool = null;
	   NFProducer producer = null;
	   boolean saf = false;

	   try {
		   if ((persistent) || (SAFManager.isSAFEnabled(destinationName))) {
			   saf = true;
			   producerPool = getProducerPool(destinationName, saf);
			   producer = null;
			   producer = producerPool.getProducer();
			   if (producer == null)
				   throw new NFMessagingException("Producer Pool exhausted");

			   if (persistent) {
				   producer.sendMessage(message);
			   } else {
				   producer.sendNonPersistentMessage(message);
			   }
		   } else
			   sendBatchedNonPersistentMessage(destinationName, message);
	   }
	   catch (Exception e) {
		   final NFProducer finalProducer = producer;
		   SendExceptionHandler sendExceptionHandler = new SendExceptionHandler(message, destinationName, e, persistent) {
			   @Override
			   public void send() {
				   finalProducer.sendMessage((Serializable) o);
			   }
		   };
		   sendExceptionHandler.handleException();
	   } finally {
		   if (producerPool != null)
			   producerPool.releaseProducer(producer);
	   }
   }
   
   @SuppressWarnings({ "unchecked", "rawtypes" })
   @Override
   public void sendNonPersistentMessages(List<Object> messages, String destinationName){
	   NFProducerPool producerPool = null;
	   NFProducer producer = null;
	   
	   try {
		   producerPool = getProducerPool(destinationName, false);
		   producer = null;
		   producer = producerPool.getProducer();
		   if (producer == null)
			   throw new NFMessagingException("Producer Pool exhausted");

		   producer.sendNonPersistentMessages(messages);
	   }
	   catch (Throwable e) {
		   final NFProducer finalProducer = producer;
		   SendExceptionHandler sendExceptionHandler = new SendExceptionHandler(messages, destinationName, e, false) {
   			   @Override
   			   public void send() throws Exception {
   				   finalProducer.sendNonPersistentMessages((List) o);
   			   }
   		   };	
   		   sendExceptionHandler.handleException();
	   } finally {
		   if (producerPool != null)
			   producerPool.releaseProducer(producer);
	   }
   }


   @Override
   public void sendMessage(String destinationName, final Message message, boolean persistent) throws NFProducerException,
   NFMsgNetworkException {
      NFProducerPool producerPool = null;
      NFProducer producer = null;
      boolean saf = false;
      try {
         if ((persistent) || (SAFManager.isSAFEnabled(destinationName))) {
            saf = true;
            producerPool = getProducerPool(destinationName, saf);
            producer = producerPool.getProducer();
            if (producer == null) {
               throw new NFMessagingException("Producer Pool exhausted");
            }
            producer.sendMessage(message, persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
         } else {
            sendBatchedNonPersistentMessage(destinationName, message);
         }
      } catch (final Exception e) {
         final NFProducer finalProducer = producer;
         SendExceptionHandler sendExceptionHandler = new SendExceptionHandler(message, destinationName, e, persistent) {
            @Override
            public void send() {
               finalProducer.sendMessage((Message) o, DeliveryMode.PERSISTENT);
            }
         };
         sendExceptionHandler.handleException();
      } finally {
         if (producerPool != null)
            producerPool.releaseProducer(producer);
      }
   }

   /**
    * Looks up the pool by producer name with no SAF request and sends the string as
    * non-persistent. Failures do not go to SendExceptionHandler: the two declared exception types
    * are rethrown as they are, and anything else is wrapped in a RuntimeException, so the caller
    * sees every failure.
    */
   public void sendHeartBeatMessage(String producerName, String message,
         IMessagingManager.DestinationType destinationType) throws NFProducerException,
   NFMsgNetworkException {
      NFProducerPool producerPool = null;
      NFProducer producer = null;

      try {
         producerPool = getProducerPool(producerName, false, IMessagingManager.DestinationType.PRODUCER_NAME);
         producer = null;
         producer = producerPool.getProducer();
         if (producer == null)
            throw new NFMessagingException("Producer Pool exhausted");

         producer.sendNonPersistentMessage(message);
      } catch (Exception e) {
         if ((e instanceof NFProducerException))
            throw ((NFProducerException) e);
         if ((e instanceof NFMsgNetworkException)) {
            throw ((NFMsgNetworkException) e);
         }
         throw new RuntimeException(e);
      }
      finally
      {
         if (producerPool != null)
            producerPool.releaseProducer(producer);
      }
   }

   @Override
   public void sendNonPersistentMessage(String destinationName, Serializable message) throws NFProducerException,

   NFMsgNetworkException {
      // Sent as non-persistent, so the message is batched unless SAF is enabled for the
      // destination.
      sendMessage(destinationName, message, false);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   @Override
   public void sendMessages(String destinationName, final ArrayList<Serializable> messages, final int deliveryMode)
         throws NFProducerException, NFMsgNetworkException {
      NFProducerPool producerPool = null;
      NFProducer producer = null;
      boolean saf = false;

      try {
         // deliveryMode is NFMessagingManager's MSG_DEL_MODE_*: its PERSISTENT (1) is JMS
         // DeliveryMode.NON_PERSISTENT, so "not JMS PERSISTENT" takes the persistent path here.
         if ((deliveryMode != DeliveryMode.PERSISTENT) || (SAFManager.isSAFEnabled(destinationName))) {
            saf = true;
            producerPool = getProducerPool(destinationName, saf);
            producer = producerPool.getProducer();
            if (producer == null)
               throw new NFMessagingException("Producer Pool exhausted");

            producer.sendMessages(messages, deliveryMode);
         } else {
            sendBatchedNonPersistentMessages(destinationName, (List) messages);
         }
      } catch (final Exception e) {
         final NFProducer finalProducer = producer;
         SendExceptionHandler sendExceptionHandler = new SendExceptionHandler(messages, destinationName, e,
               deliveryMode == DeliveryMode.NON_PERSISTENT) {
			@Override
            public void send() throws Exception {
               finalProducer.sendMessages((ArrayList<Serializable>) o, DeliveryMode.NON_PERSISTENT);
            }
         };
         sendExceptionHandler.handleException();
      } finally {
         if (producerPool != null)
            producerPool.releaseProducer(producer);
      }
   }

   @Override
   public void sendMessageBatch(String destinationName, List<String> msgList, int deliveryMode)
         throws NFProducerException, NFMsgNetworkException {
      // Copies the strings into an ArrayList<Serializable> of the same size so the list overload
      // of sendMessages can take them. deliveryMode is passed on unchanged.
      ArrayList<Serializable> serializableList = new ArrayList<Serializable>(msgList.size());
      for (String msg : msgList) {
         serializableList.add(msg);
      }
      sendMessages(destinationName, serializableList, deliveryMode);
   }

   @Override
   public void sendMessages(String destinationName, final INFBatchMessageWriter writer,
         final int deliveryMode) throws NFProducerException, NFMsgNetworkException, Exception {
      NFProducerPool producerPool = null;
      NFProducer producer = null;
      boolean saf = false;
      try {
         // deliveryMode is NFMessagingManager's MSG_DEL_MODE_*, as in sendMessages above.
         if ((deliveryMode != DeliveryMode.PERSISTENT) || (SAFManager.isSAFEnabled(destinationName))) {
            saf = true;
            producerPool = getProducerPool(destinationName, saf);
            producer = producerPool.getProducer();
            if (producer == null)
               throw new NFMessagingException("Producer Pool exhaused");

            producer.sendMessages(writer, deliveryMode);
         } else {
            sendBatchedNonPersistentMessage(destinationName, writer);
         }
      } catch (final Exception e) {
         final NFProducer finalProducer = producer;
         SendExceptionHandler sendExceptionHandler = new SendExceptionHandler(writer, destinationName, e,
               deliveryMode == DeliveryMode.NON_PERSISTENT) {
            @Override
            public void send() throws Exception {
               finalProducer.sendMessages((INFBatchMessageWriter) o, DeliveryMode.NON_PERSISTENT);
            }
         };
         sendExceptionHandler.handleException();
      } finally {
         if (producerPool != null)
            producerPool.releaseProducer(producer);
      }
   }

   /**
    * Counts how many producers or consumers of one component are connected to each host. The list
    * comes from the component's producer pool or from the inherited consumers map, and any
    * compType other than the producer constant counts as consumer. Example: three consumers on
    * hosts a, a and b give {a=2, b=1}. For a multiplexed handle the first host found is returned
    * with count 1.
    */
   Map getConnDistribution(String compName, int compType) {
      Map<String,Integer> connDistribution = new HashMap<String, Integer>();

      String host = null;
      Integer counter = 0;
      Method m = null;

      ArrayList componentList = new ArrayList();
      ESBHandle esbHandle = null;
      if (compType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER)  {
         if (this.producers.get(compName) != null)
            componentList = this.producers.get(compName).getProducers();
         esbHandle = producerESBHandles.get(compName);
      }
      else  {
         componentList = this.consumers.get(compName);
         esbHandle = consumerESBHandles.get(compName);
      }

      // A missing consumer list returns an empty map, and so does a producer component without a
      // pool.
      if (componentList == null)
         return connDistribution;
      Class c = null;
      for (Object o : componentList) {
         c = o.getClass();
         m = null;
         host = null;

         // Look up getConnectedHost through the class hierarchy
         while (m == null) {
            try {
               // getDeclaredMethod only sees the current class, so a NoSuchMethodException moves
               // the search up to the superclass, and a null superclass ends it. Any other
               // failure, such as a null result making toString throw, also ends the search with
               // host still null, and that element is skipped.
               m = c.getDeclaredMethod("getConnectedHost", (Class[]) null);
               host = m.invoke(o, (Object[]) null).toString();
            } catch (NoSuchMethodException e) {
               c = c.getSuperclass();
               if (c == null)
                  break;
            } catch (Exception ex) {
               break;
            }
         }
         if (host == null)
            continue;
         else if (esbHandle.isMultiplexed()) {
            //Connected to the same ESB
            connDistribution.put(host, 1);
            return connDistribution;
         }
         else {
            // The Integer is re-put after incrementing because the increment creates a new boxed
            // value.
            counter = connDistribution.get(host);
            if (counter != null) {
               //Increment count
               counter+=1;
               connDistribution.put(host, counter);
            }
            else {
               //Add host to the map with counter starting at 1
               connDistribution.put(host, 1);
            }
         }
      }
      return connDistribution;
   }

   @Override
   protected void initConsumerHandle(String consumerName, String componentName, Properties properties,
                                     String propertyPrefix, String destinationName, String consumerClassName,
                                     String errQueueName, String propName)  {

      LOGGER.info("Consumer class name :" + consumerClassName);
      LogManager.info("Initializing JMS Consumer Handle for :" + consumerName);

      //Cloud consumers get no JMS handle
      try {
         if  (ANFCloudConsumer.class.isAssignableFrom(Class.forName(consumerClassName))) {
           //This is not to be handled for a cloud consumer
            LOGGER.info("Consumer is an instance of cloud");
            return;
         }
      } catch (Throwable th) { LOGGER.error(th);}

      //Create an ESBHandle for this consumerName
      consumerESBHandles.put(consumerName, getConsumerHandle(componentName, properties, propertyPrefix, destinationName, consumerClassName, errQueueName,propName, consumerName));
   }

   @Override
   protected void removeESBHandles(int componentType, String destinationName)  {
      HashMap<String, ESBHandle> compESBHandles = null;

      if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER)
         compESBHandles = producerESBHandles;
      else
         compESBHandles = consumerESBHandles;

      compESBHandles.remove(destinationName);

   }

   @Override
   public void initSAFManager() {
      SAFManager.init();
   }

}
