/*
 * Keeps messaging configuration in static state: a merged global property set, filled once by
 * initDefaultProps from the platform's general messaging properties and the caller's cascaded
 * properties, plus per-component Properties registered through add for producers and consumers.
 * Component settings are read by building keys of the form prefix.componentName.property and
 * looking them up only in that component's registered Properties, with typed getters that pass a
 * caller default along. Registration also records destination-to-component mappings and one
 * MonitorData object per component. initDefaultProps must run before lookups of global keys, and
 * add must run before a component's own settings can be found. chkProceedOrStop uses these
 * settings to decide whether a connection failure is rethrown or only logged.
 */
package com.netflix.messaging;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.core.PlatformManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.util.Strings;

/**
 * Holds the messaging properties cascaded from the platform and the caller,
 * along with the per-producer and per-consumer settings.
 */
public class NFMessagingPreferences {

	private static final ILog LOGGER = LogManager.getLogger(NFMessagingPreferences.class);

	/**
	 * Enum with two types of message consume specifiers. 1. A standard
	 * MessageBody to be returned to the client 2. An IReceivedMessage
	 * object that contains additional properties of the message along with
	 * payload.
	 */
	public static enum MsgConsumeType {
		MessageBody, IReceivedMessage;
	}

	/**
	 * Both keys are read under the consumer prefix, e.g. netflix.consumer.<name>.msgConsumeType,
	 * by getMsgConsumeType and getRecvMsgAttrs.
	 */
	private static final String PROP_MSG_CONSUME_TYPE = "msgConsumeType";

	private static final String PROP_RECEIVE_MSG_ATTRS = "recvMsgAttrs";

	/**
	 * Property name for asynchronous messaging.
	 */
	private static final String ASYNCHRONOUS = "asynchronous";

	/**
	 * Property name for multicast capability.
	 */
	private static final String MULTICAST = "multicast";

	/**
	 * Property name for acknowledge property.
	 */
	private static final String ACKNOWLEDGE = "acknowledge";

	/**
	 * Property name for autoDecode property.
	 */
	private static final String AUTO_DECODE = "autoDecode";

	/**
	 * Producer keys start with this prefix and consumer keys with the one below;
	 * getCompPropertyName, getPropName and the four-argument getIntProperty pick between them by
	 * component type.
	 */
	protected static final String PREFIX_PRODUCER_PROP = "netflix.producer";

	protected static final String PREFIX_CONSUMER_PROP = "netflix.consumer";

	protected static final String PROP_HOST_NAME_VERIFICATION = "weblogic.security.SSL.ignoreHostnameVerification";

	public static final String PROP_DEFAULT_SPEED = "netflix.messaging.defaultSpeed";

	public static final String PROP_NUM_PRODUCERS = "netflix.numProducerTypes";

	/**
	 * Resolves to netflix.producer.names; the consumer counterpart below resolves to
	 * netflix.consumer.names.
	 */
	public static final String PROP_PRODUCER_NAMES = PREFIX_PRODUCER_PROP
			+ ".names";

	public static final String PROP_NUM_CONSUMERS = "netflix.numConsumerTypes";

	public static final String PROP_CONSUMER_NAMES = PREFIX_CONSUMER_PROP
			+ ".names";

	public static final String PROP_NUM_INSTANCES = "numInstances";

	public static final String PROP_HOST = "netflix.messaging.host";

	public static final String PROP_HTTP_PORT = "netflix.messaging.monitor.httpPort";

	public static final String PROP_REG_MBEAN = "netflix.messaging.registerMBean";

	public static final String PROP_HOME = "netflix.messaging.home";

	public static final String PROP_NEXT_LOAD = "netflix.properties.nextLoad";

	public static final String PROP_BATCH_SIZE = "batchSize";

	public static final String PROP_PRODUCERS_DELIVERY_MODE = "deliveryMode";

	public static final String PROP_BATCH_FILL_WAIT_TIME = "batchFillWaitTime";

	public static final String PROP_DESTINATION_TYPE = "destinationType";

	public static final String PROP_DESTINATION_NAME = "destinationName";

	public static final String PROP_IS_DURABLE = "durable";

	public static final String PROP_DURABLE_SUB_NAME = "subscriberName";

	public static final String PROP_DURABLE_SUB_CLIENTID = "clientID";

	public static final String PROP_PRODUCER_MUTILPEX = PREFIX_PRODUCER_PROP
			+ ".multiplex";

	public static final String PROP_CONSUMER_MUTILPEX = PREFIX_CONSUMER_PROP
			+ ".multiplex";

	public static final String PROP_WAIT_TIME_TO_MARK_CONN_BRKN = "waitTimeToMarkConnBroken";

	public static final String PROP_RECONNECT_TIME_INTVL = "reconnectTimeInterval";

	public static final String PROP_JNDI_URL = "java.naming.provider.url";

	public static final String COMP_JNDI_URL = "namingUrl";
	
	public static final String PROP_NAMING_FACTORY = "java.naming.factory.initial";

	public static final String COMP_NAMING_FACTORY = "namingFactory";	

	public static final String PROP_SECURE_CONNECTION = "secure";

	public static final String PROP_START_ERROR_QUEUE = "starterrorqueue";

	public static final String PROP_PROCEED_ON_NETWORK_ERROR = "netflix.messaging.proceedOnNetworkError";

	public static final String PROP_MESSAGE_SELECTOR = "messageSelector";
	
	public static final String PROP_USER_NAME = "username";
	
	public static final String PROP_USER_PASSWORD = "password";
	
	public static final String PROP_RP_ID = "messaging.ResourcePool.id.name"; 

	public static final String VALUE_FALSE = "false";

	public static final int DEFAULT_SPEED = 100000;

	public static final String DEFAULT_CONN_FACTORY = "com.netflix.global.connectionfactory.default";

	public static final String DEFAULT_DEST_TYPE = "queue";

	public static final String COMPONENT_NAME_DELIM = ",";

	private static final PlatformManager platformInstance = PlatformManager
			.getInstance();

	/**
	 * Merged global settings read by getProperty(name) and the two-argument typed getters; keys
	 * from cascadedProps overwrite platform keys of the same name because they are put in second.
	 */
	protected static Properties allProps = new Properties();

	protected static Properties generalMessagingProps = new Properties();

	/**
	 * Every type check in this class compares only against CMPNT_TYPE_PRODUCER, so any other
	 * value, not just 2, is treated as a consumer.
	 */
	protected static final int CMPNT_TYPE_PRODUCER = 1;

	protected static final int CMPNT_TYPE_CONSUMER = 2;

	/**
	 * Per-component Properties keyed by logical name; add fills these and getProperties reads
	 * them, so for a component absent here every component getter returns its default.
	 */
	private static Map<String, Properties> producerNamePropsMap = new HashMap<String, Properties>();

	private static Map<String, MonitorData> producerNamesMonitorData = new HashMap<String, MonitorData>();

	private static Map<String, Properties> consumerNamePropsMap = new HashMap<String, Properties>();

	private static Map<String, MonitorData> consumerNamesMonitorData = new HashMap<String, MonitorData>();

	/**
	 * Reverse lookup from destination name to component name; a later component with the same
	 * destination replaces the earlier entry.
	 */
	private static Map<String, String> destProducerNameMap = new HashMap<String, String>();

	private static Map<String, String> destConsumerNameMap = new HashMap<String, String>();

	/**
	 * Set last in initDefaultProps and reset by clear; while true, initDefaultProps returns
	 * without merging anything.
	 */
	public volatile static boolean isInited = false;

	static final String SSL_TRUSTED_CA_KEYSTORE = "netflix.messaging.ssl.trustedCAKeystore";

	static final String FILE_ENCODING = "file.encoding";

	static final String UTF8 = "UTF8";

	static final String WEBLOGIC_SECURITY_SSL_IGNORE_HOSTNAME_VERIFICATION = "weblogic.security.SSL.ignoreHostnameVerification";

	static final String WEBLOGIC_SECURITY_SSL_TRUSTED_CA_KEY_STORE = "weblogic.security.SSL.trustedCAKeyStore";

	static final String SSL_CLIENT_KEY = "ssl.clientKey";

	static final String SSL_CLIENT_CERTIFICATE = "ssl.clientCertificate";

	static final String SSL_TWOWAY = "ssl.twoway";

	static final String SSL_CLIENT_KEY_PASSWORD = "ssl.clientKeyPassword";

	static final String BATCH_PUSH_TIME_MS_PROPERTY = "batchPushTimeMs";

	static final String INACTIVE_TRANSACTION_MESSAGE = "Attempt to resume an inactive transaction";

	static final String INACTIVE_TRANSACTION = "Inactive Transaction";

	static final String NETFLIX_MESSAGING_NETWORK_TIMEOUT = "netflix.messaging.networkTimeoutInMillis";
	
	static final String PROP_CONSUMER_SEPARATE_THREAD = "netflix.messaging.messagingArtifactsOnSeparateThread";

	static final String PROPERTY_PAUSED_ON_STARTUP = "pauseOnStartup";

	static final String PROPERTY_CONSUME_ON_INSTANCE_UP = "consumeOnInstanceUp";

	protected static String getProperty(String name) {
		return PropertyUtils.getProperty(allProps, name);
	}

	/**
	 * Resolved once at class initialization; when the configuration reports no datacenter it falls
	 * back to the ndc enum constant's name. Serves as the default implementation type.
	 */
	private static String datacenter = NetflixConfiguration.getDatacenterEnum() == null 
			? NetflixConfiguration.DatacenterEnum.ndc.toString().trim() : NetflixConfiguration.getDatacenterEnum().toString().trim();
	/**
	 * Errors that are neither recognized network errors nor transaction timeouts are always
	 * rethrown wrapped in NFMessagingException; the other errors either stop the caller or are
	 * only logged, depending on a global flag.
	 */
	static void chkProceedOrStop(int componentType, String componentName,Exception e) {
		if ((!NFNetworkErrors.isNetworkException(e)) && 
				(!ANFMessagingManager.isTransactionTimedout(e))) {
			throw new NFMessagingException(e);
		}
		// The component's JNDI URL is marked down before the flag is checked, so the heartbeat
		// state changes whether or not the error is rethrown. getJNDIUrl may itself throw if no
		// URL is configured.
		JMSHeartBeatManager.setJMSServerUp(getJNDIUrl(componentName, componentType), false);
		// Defaults to true, so without this global key the error is logged and the caller carries
		// on.
		boolean proceedOnNetworkError = getBooleanProperty(
				PROP_PROCEED_ON_NETWORK_ERROR, true);
		if (!proceedOnNetworkError) {
			throw new NFMessagingException(e);
		} else {
			LOGGER.error("Could not connect to ESB due to :" + e.getMessage()
					+ " when initalizing " + " destination for component " + componentName);
		}
	}

	/**
	 * Global lookup that passes -1 as the default.
	 */
	protected static int getIntProperty(String name)  {
		return PropertyUtils.getIntProperty(allProps, name, -1);
	}

	protected static int getIntProperty(String name, int defaultValue) {
		return PropertyUtils.getIntProperty(allProps, name, defaultValue);
	}

	/**
	 * Builds the same key as getCompPropertyName inline, e.g. name batchSize, producer type and
	 * logicalName orders give netflix.producer.orders.batchSize, and searches only that
	 * component's registered Properties, never allProps.
	 */
	protected static int getIntProperty(String name, int componentType,
			String logicalName, int defaultValue)  {
		Properties props = getProperties(logicalName, componentType);
		if (props == null) {
			return defaultValue;
		}
		return PropertyUtils.getIntProperty(
				props,
				(componentType == CMPNT_TYPE_PRODUCER ? PREFIX_PRODUCER_PROP
						+ "." + logicalName : PREFIX_CONSUMER_PROP + "."
						+ logicalName)
						+ "." + name, defaultValue);
	}

	protected static long getLongProperty(String name, int componentType,
			String logicalName, long defaultValue) {
		Properties props = getProperties(logicalName, componentType);
		if (props == null) {
			return defaultValue;
		}
		return PropertyUtils.getLongProperty(props, getCompPropertyName(name,
				componentType, logicalName), defaultValue);
	}

	protected static boolean getBooleanProperty(String name, int componentType,
			String logicalName, boolean defaultValue) {
		Properties props = getProperties(logicalName, componentType);
		if (props == null) {
			return defaultValue;
		}
		return PropertyUtils.getBooleanProperty(props, getCompPropertyName(
				name, componentType, logicalName), defaultValue);
	}

	/**
	 * For an unregistered component the default is returned before the required check, so
	 * required=true with a null default can still yield null. Otherwise a null result with
	 * required=true throws a RuntimeException naming the full key.
	 */
	protected static String getProperty(String name, int componentType,
			String logicalName, String defaultValue, boolean required)  {
		Properties props = getProperties(logicalName, componentType);
		if (props == null) {
			return defaultValue;
		}
		String value = PropertyUtils.getProperty(props, getCompPropertyName(
				name, componentType, logicalName), defaultValue);
		if ((value == null) && required) {
			throw new RuntimeException(getCompPropertyName(name, componentType,
					logicalName) + " is required.");
		}
		return value;
	}

	/**
	 * Writes into the given props under the component-qualified key; a null value removes that key
	 * instead of storing it, and a null props only logs a warning.
	 */
	static void setProperty(String name, int componentType, String logicalName,
			String value, Properties props) {
		if (props == null) {
			LOGGER.warn("Could not set the property " + name
					+ " specified to " + value);
			return;
		}
		String propertyName = getCompPropertyName(name, componentType,
				logicalName);
		if (value == null) {
			props.remove(propertyName);
			return;
		}
		props.setProperty(propertyName, value);
	}

	/**
	 * Returns the Boolean value of the property specified.
	 * 
	 * @param name
	 *            Property name
	 * @param defaultValue
	 *            Default value to be sent
	 * @return Value of the property
	 */
	protected static boolean getBooleanProperty(String name, boolean defaultValue) {
		return PropertyUtils.getBooleanProperty(allProps, name, defaultValue);
	}

	/**
	 * @param name
	 *            Name of the property
	 * @param componentType
	 *            Producer or Consumer
	 * @return Returns the prefixed property.
	 */
	protected static String getPropName(String name, int componentType) {
		// getPropName("names", CMPNT_TYPE_CONSUMER) gives netflix.consumer.names; unlike
		// getCompPropertyName, no component name is inserted.
		return (componentType == CMPNT_TYPE_PRODUCER ? PREFIX_PRODUCER_PROP
				: PREFIX_CONSUMER_PROP)
				+ "." + name;
	}

	/**
	 * Initializes the internal properties from the platform's general
	 * messaging properties and the cascaded properties. Does nothing if
	 * already initialized.
	 * 
	 * @param cascadedProps
	 */
	public static void initDefaultProps(Properties cascadedProps) {
		if (isInited) {
			LOGGER.info("Platform common messaging already initialized! Just returning...");
			return;
		}
		generalMessagingProps = platformInstance.getGeneralMessagingProps();
		// Platform properties go in first and cascadedProps second, so a cascaded value wins for
		// any key present in both.
		allProps.putAll(platformInstance.getGeneralMessagingProps());
		allProps.putAll(cascadedProps);
		// Must follow the merges, since it reads the naming factory from allProps to choose which
		// errors resource to load.
		NFNetworkErrors.init();
		isInited = true;
	}

	/**
	 * Example: ("secure", CMPNT_TYPE_CONSUMER, "alerts") gives netflix.consumer.alerts.secure.
	 */
	static String getCompPropertyName(String propertyName, int componentType,
			String compName) {
		return (componentType == CMPNT_TYPE_PRODUCER ? PREFIX_PRODUCER_PROP
				+ "." + compName
				: PREFIX_CONSUMER_PROP + "." + compName)
				+ "." + propertyName;
	}

	/**
	 * Maps a destination to a producer directly, without registering Properties or MonitorData for
	 * it.
	 */
	static void add(String destination, String producer) {
		destProducerNameMap.put(destination, producer);
	}

	static String getProducerName(String destinationName) {
		return destProducerNameMap.get(destinationName);
	}

	/**
	 * The Properties are stored before the destination name is read, because getProperty finds the
	 * component through this same map. destinationName is required, so a missing value throws
	 * after the Properties are already stored; a repeated name replaces the earlier Properties and
	 * MonitorData.
	 */
	static void add(String componentName, Properties props, int componentType) {
		if (componentType == CMPNT_TYPE_PRODUCER) {
			producerNamePropsMap.put(componentName, props);
			String destinationName = NFMessagingPreferences.getProperty(
					NFMessagingPreferences.PROP_DESTINATION_NAME,
					NFMessagingPreferences.CMPNT_TYPE_PRODUCER, componentName,
					null, true);
			destProducerNameMap.put(destinationName, componentName);
			producerNamesMonitorData.put(componentName, new MonitorData());
		} else {
			consumerNamePropsMap.put(componentName, props);
			String destinationName = NFMessagingPreferences.getProperty(
					NFMessagingPreferences.PROP_DESTINATION_NAME,
					NFMessagingPreferences.CMPNT_TYPE_CONSUMER, componentName,
					null, true);
			destConsumerNameMap.put(destinationName, componentName);
			consumerNamesMonitorData.put(componentName, new MonitorData());
		}
	}

	/**
	 * Any componentType other than producer reads the consumer map; the result is null when
	 * nothing is registered under compName.
	 */
	static Properties getProperties(String compName, int componentType) {
		if (componentType == CMPNT_TYPE_PRODUCER) {
			return producerNamePropsMap.get(compName);
		} else {
			return consumerNamePropsMap.get(compName);
		}

	}

	static String getDestinationName(String producerName) {
		return getDestinationName(producerName, true);
	}
	
	/**
	 * The datacenter name is the default, so an unregistered producer, or one without
	 * implementationType, yields the datacenter; the result is trimmed before it is returned.
	 */
	static String getImplementationType(String producerName) {
		String implementationType = getProperty("implementationType",
				CMPNT_TYPE_PRODUCER, producerName, datacenter, false);
		return implementationType.trim();
	}


	/**
	 * With required=true a registered producer lacking destinationName throws; with false a null
	 * is returned instead.
	 */
	static String getDestinationName(String producerName, boolean required) {
	    return getProperty(PROP_DESTINATION_NAME, CMPNT_TYPE_PRODUCER,
				producerName, null, required);
	}

	static String getDeliveryMode(String producerName) {
		return getProperty(PROP_PRODUCERS_DELIVERY_MODE,
				CMPNT_TYPE_PRODUCER, producerName, "PERSISTENT", false);
	}

	/**
	 * Falls back to DEFAULT_CONN_FACTORY when the component sets no connectionFactory key.
	 */
	static String getConnectionFactory(String logicalName, int componentType) {
		return getProperty("connectionFactory",
				componentType, logicalName, DEFAULT_CONN_FACTORY, false);
	}

	static boolean getMultiplexed(String producerName) {
		return getBooleanProperty(
				"multiplex",
				CMPNT_TYPE_PRODUCER, producerName, true);
	}

	/**
	 * Returns the map's live key view, so it reflects components registered later.
	 */
	static Set<String> getProducerNames() {
		return producerNamePropsMap.keySet();
	}

	static Set<String> getConsumerNames() {
		return consumerNamePropsMap.keySet();
	}

	/**
	 * The component's namingUrl key overrides the global java.naming.provider.url, which serves as
	 * the default; required is true, so a registered component with neither set throws.
	 */
	static String getJNDIUrl(String name, int componentType) {
		return getProperty(
				NFMessagingPreferences.COMP_JNDI_URL, componentType, name,
				getProperty(NFMessagingPreferences.PROP_JNDI_URL), true);
	}
	
	/**
	 * Same override pattern as getJNDIUrl: component namingFactory first, global
	 * java.naming.factory.initial as the default.
	 */
	static String getJNDINamingFactory(String name, int componentType) {
		return getProperty(
				NFMessagingPreferences.COMP_NAMING_FACTORY, componentType, name,
				getProperty(NFMessagingPreferences.PROP_NAMING_FACTORY), true);
	}

	/**
	 * False unless the component is registered and its secure key is true.
	 */
	static boolean isSecure(String logicalName, int componentType) {
		return getBooleanProperty(
				NFMessagingPreferences.PROP_SECURE_CONNECTION, componentType,
				logicalName, false);
	}

	static String getDestinationName(String name, int componentType) {
		return getProperty(
				NFMessagingPreferences.PROP_DESTINATION_NAME, componentType,
				name, null, true);
	}

	/**
	 * Defaults to a batch of 1, i.e. one message at a time, when the component sets no batchSize.
	 */
	static int getBatchSize(String name, int componentType) {
		return getIntProperty(NFMessagingPreferences.PROP_BATCH_SIZE,
				componentType, name, 1);
	}

	/**
	 * Defaults to 5000 when unset; the unit is whatever the caller of this value assumes.
	 */
	static int getBatchFillWaitTime(String name, int componentType) {
		return getIntProperty(NFMessagingPreferences.PROP_BATCH_FILL_WAIT_TIME,
				componentType, name, 5000);
	}

	static String getMessageSelector(String logicalName) {
		return getProperty(NFMessagingPreferences.PROP_MESSAGE_SELECTOR,
				CMPNT_TYPE_CONSUMER, logicalName, null, false);
	}

	/**
	 * Copies four SSL settings from the source component's keys into props under the destination
	 * component's keys. Because setProperty removes a key on null, a setting missing at the source
	 * also clears it at the destination.
	 */
	static void populateSSLProperties(String srcLogicalName,
			int srcComponentType, String destLogicalName, int destComponentType,
			Properties props) {
		// Nothing is copied when the source is not marked secure, which includes an unregistered
		// source, or when there are no target props.
		if ((!NFMessagingPreferences.isSecure(srcLogicalName, srcComponentType))
				|| props == null) {
			return;
		}
		String clientCertificate = NFMessagingPreferences.getProperty(
				NFMessagingPreferences.SSL_CLIENT_CERTIFICATE,
				srcComponentType, srcLogicalName, null, false);
		NFMessagingPreferences.setProperty(
				NFMessagingPreferences.SSL_CLIENT_CERTIFICATE,
				destComponentType, destLogicalName, clientCertificate, props);
		String clientKey = NFMessagingPreferences.getProperty(
				NFMessagingPreferences.SSL_CLIENT_KEY, srcComponentType,
				srcLogicalName, null, false);
		NFMessagingPreferences.setProperty(
				NFMessagingPreferences.SSL_CLIENT_KEY, destComponentType,
				destLogicalName, clientKey, props);
		// Defaults to "true", so the destination gets two-way enabled even when the source never
		// sets it.
		String twoway = NFMessagingPreferences.getProperty(
				NFMessagingPreferences.SSL_TWOWAY, srcComponentType,
				srcLogicalName, "true", false);
		NFMessagingPreferences.setProperty(
				NFMessagingPreferences.SSL_TWOWAY, destComponentType,
				destLogicalName, twoway, props);
		String clientKeyPassword = NFMessagingPreferences.getProperty(
				NFMessagingPreferences.SSL_CLIENT_KEY_PASSWORD,
				srcComponentType, srcLogicalName, null, false);
		NFMessagingPreferences.setProperty(
				NFMessagingPreferences.SSL_CLIENT_KEY_PASSWORD,
				destComponentType, destLogicalName, clientKeyPassword, props);
	}

	/**
	 * Resets only the global properties and the init flag; registered component Properties,
	 * destination maps and MonitorData stay in place, so after a later initDefaultProps the old
	 * components are still found.
	 */
	public static void clear() {
		allProps.clear();
		generalMessagingProps.clear();
		isInited = false;
	}

	/**
	 * @param name
	 *            Logical Name.
	 * @param componentType
	 *            Producer or Consumer
	 * @return autoDecode property
	 */

	public static boolean isAutoDecode(String name, int componentType) {
		return getBooleanProperty(AUTO_DECODE, componentType, name, false);
	}
	
	/**
	 * @param name
	 *            Logical Name.
	 * @return msgConsumeType property, a value from enum MsgConsumeType
	 */
	public static MsgConsumeType getMsgConsumeType(String name){
		String val = getProperty(PROP_MSG_CONSUME_TYPE, 
			CMPNT_TYPE_CONSUMER, name, MsgConsumeType.MessageBody.name(), false);
		// valueOf needs an exact, case-sensitive constant name: "IReceivedMessage" works,
		// "ireceivedmessage" throws IllegalArgumentException.
		return MsgConsumeType.valueOf(val);
	}
	
	/**
	 * @param name
	 *            Logical Name.
	 * @return recvMsgAttrs property split on commas, or null if not set
	 */
	public static List<String> getRecvMsgAttrs(String name){
		String val = getProperty(PROP_RECEIVE_MSG_ATTRS, 
			CMPNT_TYPE_CONSUMER, name, null, false);
		if (val == null) {
			return null;
		}
		
		// For "id,priority" this gives the list [id, priority]; Arrays.asList returns a fixed-size
		// list, so callers cannot add or remove entries.
		return Arrays.asList(Strings.split(val, ','));
	}

	/**
	 * @param name
	 *            Logical Name.
	 * @return acknowledge property
	 */

	public static boolean shouldAcknowledge(String name) {
		// Unlike the other consumer flags here, acknowledgement defaults to true.
		return getBooleanProperty(ACKNOWLEDGE, CMPNT_TYPE_CONSUMER,
				name, true);
	}

	/**
	 * @param name
	 *            Logical Name.
	 * @return multicast property
	 */

	public static boolean isMulticast(String name) {
		return getBooleanProperty(MULTICAST, CMPNT_TYPE_CONSUMER, name, false);
	}

	/**
	 * @param name
	 *            Logical Name.
	 * @return asynchronous property
	 */

	public static boolean isAsynchronous(String name) {
		return getBooleanProperty(ASYNCHRONOUS, CMPNT_TYPE_CONSUMER,
				name, false);
	}

	/**
	 * @param name
	 *            Logical Name.
	 * @return destinationType property
	 */

	public static String getDestinationType(String name, int componentType) {
		// An unregistered component, or one without destinationType, gets "queue".
		return getProperty(PROP_DESTINATION_TYPE, componentType,
				name, DEFAULT_DEST_TYPE, false);
	}

	/**
	 * @param name
	 *            Logical Name.
	 * @return durable property
	 */

	public static boolean isDurableSubscriber(String name) {
		return getBooleanProperty(PROP_IS_DURABLE, CMPNT_TYPE_CONSUMER,
				name, false);
	}

	/**
	 * Returns null for a logical name that was never registered through add.
	 */
	public static MonitorData getMonitorData(String logicalName,
			int componentType) {
		if (componentType == CMPNT_TYPE_PRODUCER) {
			return producerNamesMonitorData.get(logicalName);
		} else {
			return consumerNamesMonitorData.get(logicalName);
		}
	}

	/**
	 * Anything other than "queue", in any case, counts as a topic.
	 */
	public static boolean isTopic(String consumerName) {
		// "Topic" or "topic" gives true, "QUEUE" gives false, and an unregistered consumer gets
		// the default "queue" and so gives false.
		return !DEFAULT_DEST_TYPE.equalsIgnoreCase(getDestinationType(
				consumerName, CMPNT_TYPE_CONSUMER));
	}

	static boolean getMessagingArtifactsOnSeparateThread() {
		// Reads a global key and defaults to true.
		return getBooleanProperty(PROP_CONSUMER_SEPARATE_THREAD, true);
	}

	static String getDatacenter() {
		return datacenter;
	}

	/**
	 * Although an instance method, it changes the shared static allProps, so the new value is seen
	 * by every global lookup; a null value removes the key.
	 */
	protected void setProperty(String property, String newValue) {
		if (newValue == null) {
			allProps.remove(property);
		} else {
			allProps.setProperty(property, newValue);
		}
	}
}
