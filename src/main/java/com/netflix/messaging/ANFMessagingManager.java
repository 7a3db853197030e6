/*
 * Manages the lifecycle of messaging producers and consumers, keeping them in static registries
 * that every instance shares. start checks the properties and runs the environment hook. init then
 * registers producers and builds consumer callables under a component name, and the SAF manager,
 * the monitor's HTTP server and the JMX beans are set up afterwards. Consumer classes are created
 * by reflection and, unless asynchronous, submitted to a shared cached thread pool. kill tears
 * down one component, or everything when the name is null. The pause, resume, resize and
 * batch-size methods work on the same registries, and subclasses supply the actual send methods
 * and the ESB handles.
 */
package com.netflix.messaging;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.NFLogger;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.dto.EventMessage;
import com.netflix.logging.messaging.BatcherFactory;
import com.netflix.logging.messaging.MessageBatcher;
import com.netflix.logging.messaging.MessageProcessor;
import com.netflix.util.StringUtils;
import com.netflix.util.concurrent.NFExecutorPool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 
 * ANFMessagingManager contains the following: 1. A Map of consumer callables
 * keyed on the consumer name. 2. The producer pools keyed on the producer name.
 * It contains methods to send a message, shutdown the system, pause the
 * dataflow
 */
public abstract class ANFMessagingManager implements IMessagingManager
{
    /**
     * Joined with a producer name to key that producer's batcher in BatcherFactory. Batchers are
     * created under this key in the batched send methods and stopped under it in removeComponents,
     * so both places must build the key the same way.
     */
    public static final String BATCHER_PREFIX = "netflix.messaging.";
    /**
     * Shared by every manager instance. clearAllState replaces it after a full stop, so a later
     * start begins with no registered producer or consumer names.
     */
    static NFMessagingPreferences preferences = new NFMessagingPreferences();
    /**
     * Collects producer definitions for consumers' error destinations across the consumer loop. It
     * is static, so it keeps entries between calls. Its producer-names entry is reset at the start
     * of each initConsumerCallables, so only that call's error producers are started.
     */
    static Properties errorQueueProps = new Properties();

    private final static ILog LOGGER = LogManager
            .getLogger(ANFMessagingManager.class);

    // Consumer callables keyed by the consumer name
    static HashMap<String, ArrayList<INFMsgConsumer>> consumers = new HashMap<String, ArrayList<INFMsgConsumer>>();
    // Map of producer handles.
    static ConcurrentHashMap<String, NFProducerPool> producers = new ConcurrentHashMap<String, NFProducerPool>();

    // Producer names keyed by the component name
    static Map<String, List<String>> componentProducerNamesMap = new HashMap<String, List<String>>();

    // Environment hooks to be released.
    static HashMap<String, INFMessagingStartup> envHooks = new HashMap<String, INFMessagingStartup>();

    // List of stats to be updated.
    static HashMap<String, IStatistics> statsMap = new HashMap<String, IStatistics>();

    // Name exposed via Jmx
    static String name = "NFMessaging";

    // Monitor used for JMX
    private static Monitor monitor = null;

    /**
     * These flags make each MBean registration happen at most once per JVM. They are only ever set
     * to true in this class.
     */
    private volatile static boolean monitorMBeanRegistered = false;
    private volatile static boolean statsMBeanRegistered = false;

    // Thread pools for the consumer callables
    ExecutorService threadPoolAsynchronous = null;
    /**
     * Created lazily by run or setNumConsumerCallables, and shared by all synchronous consumers of
     * all components. kill shuts it down and sets it to null only when every consumer is gone.
     */
    ExecutorService threadPool = null;

    /* Indicates if the NFMessaging system is running */
    protected static boolean isRunning = false;

    /* Start time of Messaging */
    protected Date startTime = Calendar.getInstance().getTime();
    
    
    /* Implementation types of the initialized producers */
    private static Set <String> implementationTypes = new HashSet<String>();

    // Consumer names keyed by the component name
    static Map<String, List<String>> componentConsumerNamesMap = new HashMap<String, List<String>>();

    // Prefix of the producer pools used for SAF
    static final String SAF_PREFIX = "SAF-";

    /**
     * Does nothing, because all registry state is static and is filled in by start.
     */
    public ANFMessagingManager()
    {

    }

    // ESB specific managers override this; the default does nothing
    public void initSAFManager()
    {
    }

    /**
     * 
     * Starts up the NFMessaging system. It does the following actions: 1. Loads
     * and initializes producers and allocates sessions for them. 2. Loads and
     * initializes consumers with a certain number of instances initializing a
     * MessageListener for each one. The listener is invoked when a new message
     * arrives.
     * 
     * @param envHook
     * @param stats
     * @param componentName
     * @param propOverrides
     * @throws NFMessagingException
     */
    public synchronized void start(INFMessagingStartup envHook,
            IStatistics stats, String componentName, Properties propOverrides)
    {
        // A null argument is rejected before any state is touched, so a failed call leaves the
        // registries unchanged.
        if (propOverrides == null)
        {
            throw new NFMessagingException(
                    "The properties passed on to the start cannot be null");
        }

        // The context is valid only when the properties contain a producer-names or consumer-names
        // key. Otherwise defaults are still applied, but start returns quietly and isRunning stays
        // as it was.
        if (!isStartContextValid(propOverrides))
        {
            NFMessagingPreferences.initDefaultProps(propOverrides);
            LOGGER.warn("PRODUCER OR CONSUMER PROPERTIES DOES NOT EXIST");
            return;
        }

        try
        {
            // Defaults are merged into the caller's properties before the hook and init read them.
            NFMessagingPreferences.initDefaultProps(propOverrides);
            // The hook runs, and is recorded under componentName, before any producer or consumer
            // is created. If the hook throws, nothing is registered for this component.
            initEnvironmentHook(componentName, envHook);
            init(componentName, propOverrides);

            // Server side component
            if (!(componentName == null || "DEFAULT"
                    .equals(componentName) || componentName
                    .contains("heartBeat")))
            {
                // The SAF manager is considered only for named server components, meaning not
                // null, not DEFAULT and not containing heartBeat. It also needs at least one
                // producer that initProducers judged eligible for SAF.
                if (SAFManager.getNumberConfiguredForSAF() > 0)
                {
                    initSAFManager();
                }
            }

            // This runs after init because init is what creates the monitor that hosts the HTTP
            // server.
            registerHttpPort();

            registerStatsAndMBean(componentName, stats);

            // The running flag is set only after every step has succeeded. Any failure is rethrown
            // wrapped in NFMessagingException.
            isRunning = true;
        }
        catch (Exception e)
        {
            throw new NFMessagingException(e);
        }
    }

    /**
     * Registers producers first and then consumer callables. The error-destination producers that
     * consumers add go through initProducers under the same component. Any failure kills the
     * component before being rethrown.
     */
    protected void init(String componentName, Properties propOverrides)
    {
        try
        {
            // One monitor is reused across starts until clearAllState sets it to null.
            if (monitor == null)
            {
                monitor = new Monitor();
            }

            // A producer name that already exists only logs a warning and returns, so no consumers
            // are initialized on that call either.
            if (componentExists(NFMessagingPreferences.CMPNT_TYPE_PRODUCER, propOverrides))
            {
                LOGGER.warn("Producers already running");
                return;
            }

            else if (componentExists(NFMessagingPreferences.CMPNT_TYPE_CONSUMER, propOverrides))
            {
                // This throw is caught by this method's own catch block. The component is
                // therefore killed before the exception propagates.
                throw new NFMessagingException("Consumers already running");
            }

            LOGGER.info(new Date().toString() + " Init producers ");

            // The counts are the numbers of configured types, not of running instances. They feed
            // the check below that something was configured.
            int numProducers = initProducers(componentName, propOverrides);

            LOGGER.info("Producers initialized");

            LogManager.info(new Date().toString()
                    + " Init consumer callables ");

            int numConsumers = initConsumerCallables(componentName,
                    propOverrides);

            LOGGER.info("Consumer callables initialized");

            // Both counts are zero when neither schema is present. This rejects the start, and the
            // catch block undoes any hook or monitor setup through kill.
            if (numProducers == 0 && numConsumers == 0)
            {
                throw new NFMessagingException(
                        "No consumers or producers configured");
            }

            LOGGER.info(new Date().toString() + " Properties complete.");
        }
        catch (Exception e)
        {
            LogManager
                    .error("The Messaging system could not start up cleanly !! Shutting down gracefully !!",
                            e);
            // Removes whatever was partly registered for this component, so that a later start
            // with the same names does not see them as already running.
            kill(componentName);
            throw new NFMessagingException(e);
        }
    }

    /**
     * Splits the comma-separated names for the given type. It returns true at the first name that
     * is already registered in preferences or that repeats in the new list. For example, "a,b,a"
     * returns true at the second "a". Names are not trimmed here, so " b" and "b" count as
     * different.
     */
    protected static boolean componentExists(int componentType,
            Properties properties)
    {
        String compProp = null;
        Set<String> componentNames = new HashSet<String>();

        if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER)
        {
            compProp = "netflix.producer.names";
            componentNames = ANFMessagingManager.preferences.getProducerNames();
        }
        else
        {
            compProp = "netflix.consumer.names";
            componentNames = ANFMessagingManager.preferences.getConsumerNames();
        }

        String newCompString = properties.getProperty(compProp);
        // A missing or blank names property means there is nothing to clash with.
        if (StringUtils.isBlank(newCompString))
        {
            return false;
        }
        String[] newComp = newCompString.split(",");
        Set<String> newCompList = new HashSet<String>();
        for (String comp : newComp)
        {
            // Check we are not re-initializing a producer
            if (componentNames.contains(comp) || newCompList.contains(comp))
            {
                LogManager
                        .error("Producer "
                                + comp
                                + " has already been initialized and it cannot be initialized again");
                return true;
            }
            newCompList.add(comp);
        }

        return false;
    }

    /**
     * A null hook is skipped. A successful hook replaces any earlier hook stored under the same
     * component name, and kill later shuts that hook down.
     */
    private static void initEnvironmentHook(String componentName,
            INFMessagingStartup envHook)
    {
        if (envHook != null)
        {
            try
            {
                envHook.initEnvironment();
                envHooks.put(componentName, envHook);
            }
            catch (Exception e)
            {
                throw new NFMessagingException(e);
            }
        }
    }

    /**
     * Runs only when the register-MBean preference is set and is not "N". The monitor MBean is
     * registered once under the configured name. The stats object is stored per component, and
     * only the first one stored for a name is kept. Only the first stats object ever passed in is
     * registered as an MBean, named by its getName. Failures are rethrown as RuntimeException.
     */
    private void registerStatsAndMBean(String componentName, IStatistics stats)
    {
        String property = ANFMessagingManager.preferences
                .getProperty("netflix.messaging.registerMBean");

        if ((!StringUtils.isBlank(property)) && !property.equals("N"))
        {
            try
            {
                LOGGER.info(new Date().toString() + " Register MBean ");
                ObjectName name = null;
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                if (!monitorMBeanRegistered)
                {
                    name = new ObjectName(
                            ANFMessagingManager.preferences
                                    .getProperty("netflix.messaging.mbeanName"));
                    mbs.registerMBean(monitor, name);
                    monitorMBeanRegistered = true;
                }
                if (stats != null)
                {
                    if (statsMap.containsKey(componentName))
                    {
                        LOGGER.info("Messaging already running for "
                                + componentName);
                    }
                    else
                    {
                        statsMap.put(componentName, stats);
                    }
                    if (!statsMBeanRegistered)
                    {
                        name = new ObjectName("com.netflix.messaging:name="
                                + stats.getName());
                        mbs.registerMBean(stats, name);
                        statsMBeanRegistered = true;
                    }
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A port of -1, which is also the default, disables the HTTP server. The null check on
     * monitor.http stops a second start from opening another server.
     */
    private void registerHttpPort()
    {
        int httpPort = NFMessagingPreferences.getIntProperty(
                "netflix.messaging.monitor.httpPort", -1);
        if (httpPort != -1 && monitor.http == null)
        {
            try
            {
                monitor.initHttpServer(httpPort);
            }
            catch (Exception e)
            {
                throw new NFMessagingException(e);
            }
        }
    }

    /**
     * Initializes and starts the consumers to consume messages.
     * 
     * Returns the number of types of consumers registered.
     * 
     * @throws NFMessagingException
     */
    @SuppressWarnings("unchecked")
    protected int initConsumerCallables(String componentName,
            Properties properties) throws NFMessagingException
    {
        // Supports two property layouts. The old one has a count property and per-consumer keys
        // prefixed by an index. The new one has a comma-separated names list, with keys prefixed
        // by "consumer." and the trimmed name. For example, names "orders, audit" give prefixes
        // ending in consumer.orders and consumer.audit.
        boolean oldPropSchema = false;
        String[] consumerNames = null;

        String consumerCnt = properties
                .getProperty("netflix.numConsumerTypes");

        int consumerCount = 0;
        boolean startErrorQueue = false;

        if (StringUtils.isBlank(consumerCnt))
        {
            try
            {
                // If neither the count nor the names are set, getProperty returns null and split
                // throws. The catch turns this into "no consumers", and the method returns 0.
                consumerNames = properties.getProperty(
                        "netflix.consumer.names").split(
                        ",");
            }
            catch (Exception e)
            {
                LOGGER.info(new Date().toString() + " Consumers not configured.");
                return consumerCount;
            }
        }
        else
        {
            oldPropSchema = true;

            LogManager
                    .info("WARNING: This system is using deprecated messaging property file schema, which will not be supported in future releases");
        }

        // Under the old schema a non-numeric count makes parseInt throw NumberFormatException,
        // which init wraps and handles by killing the component.
        consumerCount = (oldPropSchema ? Integer.parseInt(consumerCnt)
                : consumerNames.length);
        String consumerClassName = null;
        String destinationName = null;
        String property = null;
        String consumerName = null;

        boolean asynchronousConsumer = false;
        // Clears error producers left from a previous call, so that only consumers configured in
        // this call get error destinations.
        errorQueueProps.remove("netflix.producer.names");
        for (int index = 1; index <= consumerCount; ++index)
        {
            String propertyPrefix = "netflix.consumer";
            if (oldPropSchema)
            {
                propertyPrefix += index;
            }
            else
            {
                // Under the old schema consumerName stays null for every consumer, because it is
                // only assigned here.
                consumerName = consumerNames[index - 1].trim();
                propertyPrefix += "." + consumerName;
            }

            NFMessagingPreferences.add(consumerName, properties, NFMessagingPreferences.CMPNT_TYPE_CONSUMER);

            property = propertyPrefix + ".className";

            consumerClassName = PropertyUtils.getProperty(properties, property);

            if (StringUtils.isBlank(consumerClassName))
            {
                throw new NFMessagingException(property + " is null");
            }

            // Per-consumer settings are looked up under the class name in the old schema and under
            // the name-based prefix in the new one. For example, class com.x.Foo gives
            // com.x.Foo.destinationName in the old schema.
            String propName;
            if (oldPropSchema)
            {
                propName = consumerClassName;
            }
            else
            {
                propName = propertyPrefix;
            }

            destinationName = PropertyUtils.getProperty(properties, propName
                    + ".destinationName");

            // If no destinationName is set, the older queueName key is tried. A value found there
            // is used but logs a deprecation warning.
            if (StringUtils.isBlank(destinationName))
            {
                // Backward compatible
                destinationName = PropertyUtils.getProperty(properties,
                        propName + ".queueName");
                if (!StringUtils.isBlank(destinationName))
                {
                    LogManager
                            .info("WARNING: This system is using deprecated messasging property file schema, which will not be supported in future releases");
                }
            }

            // Error queue
            String errQueueName = null;
            boolean errorQueueExists = PropertyUtils.getBooleanProperty(
                    properties, propName + "."
                            + "starterrorqueue", false);

            // Defaults to "queue", so a consumer with no destination type is treated as a queue
            // consumer.
            String destinationType = PropertyUtils.getProperty(properties,
                    propName + "."
                            + "destinationType",
                    "queue");

            // Error destinations are allowed only when the destination type is queue, compared
            // without regard to case.
            if (errorQueueExists
                    && !destinationType
                            .equalsIgnoreCase("queue"))
            {
                LogManager
                        .info("Property error: Error queue not supported for topics");
                throw new NFMessagingException(
                        "Error queue not supported for topics");
            }

            if (errorQueueExists)
            {
                // The old schema has no consumer name from which to build the error producer, so
                // it is rejected.
                if (oldPropSchema)
                {
                    LogManager
                            .info("Please upgrade to new property file schema to use error destination feature");
                    throw new NFMessagingException(
                            "Error destination not supported");
                }

                // Error-destination producer names are collected in the static errorQueueProps for
                // this call as "error<consumerName>,". For example, consumers "orders" then "audit"
                // give "errororders,erroraudit,". The trailing comma is harmless because
                // String.split drops trailing empty strings.
                String errorQueueNames = PropertyUtils.getProperty(
                        errorQueueProps,
                        "netflix.producer.names");
                if (StringUtils.isBlank(errorQueueNames))
                {
                    errorQueueNames = "";
                }
                errorQueueNames += "error"
                        + consumerName
                        + ",";

                errorQueueProps.setProperty(
                        "netflix.producer.names",
                        errorQueueNames);

                // The error destination inserts "error." after the last dot of the consumer's
                // destination. For example, "jms.orders" becomes "jms.error.orders", and "orders",
                // which has no dot, becomes "error.orders". The name is then stored as the
                // destination of the producer whose name is error plus the consumer name.
                StringBuffer errorQueueName = new StringBuffer(destinationName);
                int indx = errorQueueName
                        .lastIndexOf(".");

                errorQueueName = errorQueueName.insert(
                        (indx == -1) ? 0 : indx + 1,
                        "error.");
                errQueueName = errorQueueName.toString();
                String prop = "netflix.producer.error" + consumerName;

                errorQueueProps.setProperty(prop
                        + ".destinationName",
                        errQueueName);

                startErrorQueue = true;
            }

            /*
             * Pick up the list of all the consumers by their component name and
             * then add this consumer name to the map
             */
            List<String> consumerNamesList = componentConsumerNamesMap
                    .get(componentName);
            LOGGER.info("Looking up " + componentName + " and found "
                    + consumerNamesList);
            /*
             * If the component exists, we will not allow the multiplexing of
             * the producers and the consumers <br> The NFProducer / Consumer
             * feature tries to segregate the producers and the consumers based on
             * their functionality
             */
            if ((consumerNamesList != null) && (consumerName != null)
                    && (consumerNamesList.contains(consumerName)))
            {
                // Only new-schema names are checked, because under the old schema consumerName is
                // null. A consumer name that repeats within one component is fatal here, whereas
                // producers are only skipped.
                throw new NFMessagingException(
                        "The component name "
                                + componentName
                                + " already exists and is seems to contain the consumer "
                                + consumerName
                                + " that you are trying to start. Component List:"
                                + componentConsumerNamesMap.get(componentName));
            }
            if (consumerNamesList == null)
            {
                consumerNamesList = new ArrayList<String>();
                componentConsumerNamesMap.put(componentName, consumerNamesList);
            }
            // Under the old schema this adds null. kill later skips null entries when it removes
            // consumers.
            consumerNamesList.add(consumerName);

            LOGGER.info("Consumer Names :" + consumerNamesList);

            // System specific properties for the initialization
            initConsumerHandle(consumerName, componentName, properties,
                    propertyPrefix, destinationName, consumerClassName,
                    errQueueName, propName);

            property = propName + ".numInstances";

            // Defaults to one instance. A non-numeric value throws NumberFormatException.
            int numCallables = 1;
            String value = PropertyUtils.getProperty(properties, property);
            if (value != null)
            {
                numCallables = Integer.parseInt(value);
            }

            // Several instances are allowed for queues. For topics they are refused when the
            // subscription is durable, and only warned about otherwise.
            if (numCallables > 1)
            {
                if (!destinationType.equalsIgnoreCase("queue"))
                {
                    if (PropertyUtils.getBooleanProperty(properties, propName
                            + "."
                            + "durable", false))
                    {
                        LOGGER.info("Multiple instances for durable subscriber is not alloowed");
                        throw new NFMessagingException(
                                "Multiple instances for durable subscriber is not allowed");
                    }
                    LOGGER.info("WARNING: Topic Consumer " + consumerClassName
                            + " initialized with " + numCallables + " instances");

                }

            }

            createConsumerCallables(consumerName, numCallables);

            LOGGER.info(new Date().toString() + " Consumer " + consumerClassName
                    + " initialized with " + numCallables + " instances");

            LOGGER.info("Submitting threads for consumer: " + consumerName);

            // Submit the thread for consumption
            if (NFMessagingPreferences.isAsynchronous(consumerName) == false)
            {
                // Synchronous consumers are submitted to the shared pool at once. Asynchronous
                // consumers are only flagged, because they are driven by callbacks.
                LOGGER.info("Launching synchronous receives for :"
                        + consumerName);
                run(consumerName);
            }
            else
            {
                asynchronousConsumer = true;
                LOGGER.info(consumerName + " is an asynchronous consumer");
            }

        }
        LOGGER.info("Launching asynchronous receives for :" + consumerName);
        // One single-thread pool is created the first time any asynchronous consumer appears, and
        // it is reused after that until kill clears it.
        if (asynchronousConsumer && threadPoolAsynchronous == null)
        {
            // We dont use the threads associated with asynchronous consumer. They are generally waiting on the callback.
            threadPoolAsynchronous = new NFExecutorPool("asynchrous-messaging-",1,1,false);
            //Submit something to create the threads
            threadPoolAsynchronous.submit(new Callable ()
            {
              // Does no work. It is submitted only to make the pool start its thread.
              public Object call() throws Exception
              {
                  return null;
              }
            });
        }
        
        // The error-destination producers are built only after the loop, so their JNDI URL and
        // naming factory come from the last consumer name the loop handled, always as a producer.
        // General messaging properties are merged in, and the producers are registered under the
        // same component, so kill(componentName) also removes them.
        if (startErrorQueue)
        {
            errorQueueProps.setProperty(
                    "java.naming.provider.url",
                    NFMessagingPreferences.getJNDIUrl(consumerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER));
            errorQueueProps
                    .setProperty(
                            "java.naming.factory.initial",
                            NFMessagingPreferences
                                    .getJNDINamingFactory(
                                            consumerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER));

            errorQueueProps.putAll(ANFMessagingManager.preferences.generalMessagingProps);
            LOGGER.info(new Date().toString()
                    + " initalizing error destinations");
            // The count this returns is not added to consumerCount, so error producers never count
            // toward init's check that something was configured.
            initProducers(componentName, errorQueueProps);
        }

        return consumerCount;
    }

    /**
     * Initializes producers
     * 
     * Returns the number of producer handles registered.
     * 
     * @throws NFMessagingException
     */
    protected int initProducers(String componentName, Properties properties)
            throws NFMessagingException
    {
        // Reads the same two layouts as the consumers. Old-schema prefixes end with the index and
        // a dot, and producerName then stays null. New-schema prefixes use the trimmed name
        // followed by a dot.
        boolean oldPropSchema = false;
        String[] producerNames = null;

        String producerCnt = properties
                .getProperty("netflix.numProducerTypes");

        int producerCount = 0;
        String producerNameList = null;

        if (StringUtils.isBlank(producerCnt))
        {
            try
            {
                // A missing names property leaves producerNames null, which becomes a count of 0
                // below.
                producerNameList = PropertyUtils.getProperty(properties,
                        "netflix.producer.names");
                if (producerNameList != null)
                {
                    producerNames = producerNameList.split(",");
                }
            }
            catch (Exception e)
            {
                LOGGER.info(new Date().toString() + " Producers not configured.", e);
                return producerCount;
            }
        }
        else
        {
            oldPropSchema = true;
            LOGGER.warn("This system is using deprecated messaging property file schema, which will not be supported in future releases");
        }

        // For example, names "a,b,c" give 3, and an old-schema count of "2" gives 2.
        producerCount = (oldPropSchema ? Integer.parseInt(producerCnt)
                : (producerNames != null ? producerNames.length : 0));
        String destinationNameOld;
        String producerName = null;

        boolean isSAForFOSEnabled=false;
        for (int index = 1; index <= producerCount; ++index)
        {

            String propertyPrefix = "netflix.producer";

            if (oldPropSchema)
            {
                propertyPrefix += index + ".";
            }
            else
            {
                producerName = producerNames[index - 1].trim();
                propertyPrefix += "." + producerName + ".";
            }

            List<String> producerNamesList = componentProducerNamesMap
                    .get(componentName);
            LOGGER.info("Looking up " + componentName + " and found "
                    + producerNamesList);
            // A producer already listed under this component is skipped with a warning, not an
            // exception. It is still counted in the value returned. For example, "a,b" with "a"
            // already present returns 2 but registers only b.
            if ((producerNamesList != null)
                    && (producerNamesList.contains(producerName)))
            {
                LogManager
                        .warn("The component name "
                                + componentName
                                + " already exists and is seems to contain the producer "
                                + producerName
                                + " that you are trying to start. Component List:"
                                + componentProducerNamesMap.get(componentName));
                continue;
            }
            if (producerNamesList == null)
            {
                producerNamesList = new ArrayList<String>();
                componentProducerNamesMap
                        .put(componentName, producerNamesList);
            }
            // The name is recorded before preferences are updated. A failure below therefore still
            // leaves it in the component map, where kill can find and remove it.
            producerNamesList.add(producerName);

            // Backward compatible
            destinationNameOld = PropertyUtils.getProperty(properties,
                    propertyPrefix + "queueName");

            if (!StringUtils.isBlank(destinationNameOld))
            {
                LogManager
                        .warn("This system is using deprecated messaging property file schema, which will not be supported in future releases");
            }

            try
            {
                NFMessagingPreferences.add(producerName, properties, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);

                NFMessagingPreferences.getDestinationName(producerName);
                String implementationType=NFMessagingPreferences.getImplementationType(producerName);
                // Every implementation type seen is recorded. Only producers of the ndc type are
                // offered to the SAF manager, and start counts them when it decides whether to run
                // initSAFManager.
                implementationTypes.add(implementationType);
                if(implementationType.equals(NetflixConfiguration.DatacenterEnum.ndc.toString().trim())){
                                   SAFManager.addIfEligibleForSAF(producerName);                       
                }                               
            }
            catch (Exception e)
            {
                // The error is logged and passed to chkProceedOrStop. If that call returns, the
                // loop moves on to the next producer.
                LOGGER.error(e);
                NFMessagingPreferences
                        .chkProceedOrStop(NFMessagingPreferences.CMPNT_TYPE_PRODUCER,
                                producerName, e);
            }

            LOGGER.info("Producer " + producerName + " is initialized.");
        }
        // Counts every configured entry, including any skipped as duplicates.
        return producerCount;
    }

    /**
     * Prints the whole stack trace, including its "Caused by" sections, into a string and searches
     * for the TimeoutException class name. A timeout wrapped inside any number of causes is still
     * detected, and so is a message that merely contains that class name.
     */
    public static boolean isTransactionTimedout(Throwable e)
    {
        StringWriter exceptionWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(exceptionWriter);
        e.printStackTrace(pw);
        pw.close();
        return (exceptionWriter.toString()
                .indexOf("java.util.concurrent.TimeoutException") != -1);
    }

    /**
     * Starts up all the consumer threads for the current system
     * 
     * @param consumerName
     */
    // A shared thread pool is used for the consumers
    protected void run(String consumerName)
    {
        // A cached pool grows a new thread for each submitted callable, which suits consumers that
        // loop for a long time.
        if (threadPool == null)
        {
        	threadPool = Executors.newCachedThreadPool();
        }

        try
        {
            // If consumerName has no entry, the iterator call throws. The error is printed and
            // nothing is submitted.
            ArrayList consumerCallableList = consumers.get(consumerName);
            Iterator itr = consumerCallableList.iterator();
            while (itr.hasNext())
            {
                Object consumer = itr.next();               
                // The returned Future is not kept, so an exception thrown from a consumer's call
                // stays inside that Future.
                this.threadPool.submit((Callable) consumer);
            }
        }
        catch (Exception e)
        {
            System.err.println(e.getClass());
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Call the constructor to specified class for the count specified.
     * Asynchronous consumers are wrapped in an AsynchronousConsumer.<br>
     * 
     * @param consumerName
     * @param numCallables
     * @throws NFMessagingException
     */
    protected void createConsumerCallables(String consumerName, int numCallables)
            throws NFMessagingException
    {
        // Builds each instance through a public constructor that takes one String, passing the
        // consumer name. New instances are appended to any existing list, which is what lets
        // setNumConsumerCallables grow a consumer. A new list is stored only after every instance
        // succeeds, while additions to an existing list stay even if a later one fails.
        LOGGER.info("Number of consumer callables :" + numCallables);
        // Array of objects that will be passed up to the
        // consumer constructor. Only object needed is the consumer name
        Object[] initargs = new Object[1];
        // The class name is read from preferences, which initConsumerCallables filled through
        // NFMessagingPreferences.add, not from the properties passed to start.
        String consumerClassName = ANFMessagingManager.preferences.getProperty(
                "className", NFMessagingPreferences.CMPNT_TYPE_CONSUMER,
                consumerName, null, true);

        // Init args is the name of the consumer that
        // requires the invocation
        initargs[0] = consumerName;

        ArrayList consumerCallables = consumers.get(consumerName);
        if (consumerCallables == null)
        {
            consumerCallables = new ArrayList();
        }

        try
        {
            Class[] params =
            { Class.forName("java.lang.String") };

            for (int index2 = 0; index2 < numCallables; ++index2)
            {
                Class consumerClass = Class.forName(consumerClassName);
                Constructor constructor = consumerClass.getConstructor(params);

                Object consumer = constructor.newInstance(initargs);

                // An asynchronous consumer must be an ANFMsgConsumer so it can be wrapped. Any
                // other class fails the cast, and that failure is wrapped in NFMessagingException.
                if (NFMessagingPreferences.isAsynchronous(consumerName))
                {
                    AsynchronousConsumer asyncConsumer = new AsynchronousConsumer(
                            (ANFMsgConsumer) consumer);
                    consumerCallables.add(asyncConsumer);
                }
                else
                {
                    consumerCallables.add(consumer);
                }

            }
        }
        catch (Exception e)
        {
            throw new NFMessagingException(e);
        }
        consumers.put(consumerName, consumerCallables);
    }

    /**
     * This method is called to stop consumers and producers. If the name
     * supplied is null, all producers and consumers are shutdown and the
     * environment is released.
     * 
     * @param componentName
     */
    protected void kill(String componentName)
    {
        // Tears down in this order: consumers, then the shared pools, then producers, then the SAF
        // manager, heartbeat, environment hooks and HTTP server. A null componentName means
        // everything. Otherwise the shared parts close only when no registered component of that
        // type is left.
        try
        {
            // The running flag is cleared even when only one component is killed.
            isRunning = false;
            boolean killAll = (componentName == null);
            LOGGER.info("Shutting down " + (killAll ? "all" : componentName)
                    + " consumers");

            // consumerIt.remove() removes from whatever consumerSet views. When killing all, that
            // is the live key set of consumers, so the map entries go too. For one component, it
            // is that component's name list, so the consumers entries are removed separately.
            Collection<String> consumerSet = consumers.keySet();
            String[] componentNames = null;

            if (!killAll)
            {
                consumerSet = componentConsumerNamesMap.get(componentName);
            }
            LOGGER.info("The consumer set is :" + consumerSet);
            if (consumerSet == null)
            {
                consumerSet = new HashSet<String>();
            }
            /* Creating a String array to be passed to remove components */
            componentNames = new String[consumerSet.size()];
            int index = 0;
            // Iterator in consumer as we are deleting from consumerList as we
            // go without putting it here in a separate set.
            Iterator<String> consumerIt = consumerSet.iterator();
            String consumerName = null;
            List<INFMsgConsumer> consumerThreads = null;

            while (consumerIt.hasNext())
            {
                consumerName = consumerIt.next();
                consumerThreads = consumers.get(consumerName);

                if (consumerThreads != null)
                {
                    Iterator<INFMsgConsumer> threadIt = consumerThreads
                            .iterator();
                    while (threadIt.hasNext())
                    {
                        INFMsgConsumer consumer = threadIt.next();
                        try
                        {
                            // Each instance is killed on its own, so one failure is logged and the
                            // remaining instances are still killed.
                            consumer.kill();
                        }
                        catch (Exception e)
                        {
                            LOGGER.error(e);
                        }
                    }
                }
                if (consumerName != null)
                {
                    LOGGER.info("Shutting down consumer for :" + consumerName);
                    LOGGER.info("Consumer set:" + consumerSet);
                    consumerIt.remove();
                    if (!killAll)
                    {
                        consumers.remove(consumerName);
                    }
                    componentNames[index++] = consumerName;
                    // Removing the component's map entry during the loop does not disturb the
                    // iteration, because consumerIt walks the list object itself.
                    componentConsumerNamesMap.remove(componentName);
                }
            }
            if (killAll)
            {
                componentConsumerNamesMap.clear();
            }
            // Returns true when preferences have no consumer names left, which is the signal that
            // the shared pools can be shut down.
            boolean noMoreConsumersLeft = removeComponents(NFMessagingPreferences.CMPNT_TYPE_CONSUMER, componentNames);

            // The pools are shared by all components, so they stop only on a full kill or once no
            // consumers remain. shutdownNow interrupts running consumers, and each pool is then
            // given up to 60 seconds to finish.
            if ((killAll || noMoreConsumersLeft)
                    && (threadPool != null || threadPoolAsynchronous != null))
            {
                LOGGER.info("Shutting down thread pool");
                if (threadPool != null)
                {
                    threadPool.shutdownNow();
                    threadPool.awaitTermination(60, TimeUnit.SECONDS);
                }
                threadPool = null;
                if (threadPoolAsynchronous != null)
                {
                    threadPoolAsynchronous.shutdownNow();
                    threadPoolAsynchronous.awaitTermination(60, TimeUnit.SECONDS);
                }
                threadPoolAsynchronous = null;
            }

            LOGGER.info("Shutting down " + (killAll ? "all" : componentName)
                    + " producers");
            // On a full kill componentName is null, and HashMap allows that key. This therefore
            // finds only producers registered under a null component. The rest are removed further
            // down.
            List<String> producerNames = componentProducerNamesMap
                    .get(componentName);
            LOGGER.info("Shutting down the producer list " + producerNames);
            boolean noMoreProducersLeft = false;
            
            
                      
            if (producerNames != null)
            {
                noMoreProducersLeft = removeComponents(NFMessagingPreferences.CMPNT_TYPE_PRODUCER,
                        producerNames.toArray());
                componentProducerNamesMap.remove(componentName);
            }
            
            NFProducerPool producerPool = null;

            // SAF, the heartbeat, the environment hooks and the HTTP server are shared by all
            // components. They are stopped only on a full kill or when no producers remain.
            if (killAll || noMoreProducersLeft)
            {
                LOGGER.info("Shutting down SAF");
                SAFManager.stopContext();

                LOGGER.info("Shutting down JMSHeartBeat");
                JMSHeartBeatManager.shutDown();

                if (envHooks != null)
                {
                    if (killAll)
                    {
                        // Removes every producer that preferences still know about, whatever
                        // component registered it.
                        removeComponents(NFMessagingPreferences.CMPNT_TYPE_PRODUCER,
                                NFMessagingPreferences.getProducerNames()
                                        .toArray());
                        componentProducerNamesMap.clear();
                        LOGGER.info("Shutting down environment");
                    }

                    // Every stored hook is shut down, not only this component's hook.
                    Iterator<Map.Entry<String, INFMessagingStartup>> iter = envHooks
                            .entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry<String, INFMessagingStartup> value = iter
                                .next();
                        value.getValue().shutDown();
                    }
                }
                if (monitor != null && monitor.http != null)
                {
                    LOGGER.info("Shutting down http server");
                    monitor.stopHttpServer();
                }
                if (killAll)
                {
                    LOGGER.info("Shutdown complete...Bye! Bye!");
                }
            }
            else
            {
                // Only release the environment hook of this component
                if (envHooks != null)
                {
                    // When other producers still run, only this component's hook is shut down and
                    // forgotten.
                    INFMessagingStartup env = envHooks.get(componentName);
                    if (env != null)
                    {
                        env.shutDown();
                        envHooks.remove(componentName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are printed rather than thrown, so stop and the cleanup in init never
            // fail because of kill.
            e.printStackTrace();
        }
    }

    /**
     * Marks the component names in parameter as having shut down;
     * 
     * Will return true if no more components of that type are running.
     * 
     * @param componentType
     * @param compsToRemove
     * @return boolean
     */
    protected boolean removeComponents(int componentType,
            Object[] compsToRemove)
    {
        // Removes the given names from the set that preferences return for the type. It returns
        // true when that set is empty afterwards. Null entries, such as old-schema consumer names,
        // are skipped.
        Set<String> producerPropertyMap = new HashSet<String>();
        HashMap<String, ESBHandle> compESBHandles = null;
        String destinationName = null;
        if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER)
        {
            producerPropertyMap = ANFMessagingManager.preferences
                    .getProducerNames();
        }
        else
        {
            producerPropertyMap = ANFMessagingManager.preferences
                    .getConsumerNames();
        }

        for (Object currCompObject : compsToRemove)
        {
            if (currCompObject != null)
            {
                String currComp = currCompObject.toString();
                // For producers, the batcher is stopped and dropped first. Then the pool under the
                // plain name and the pool under SAF_PREFIX plus the name are stopped. For example,
                // "orders" clears the "orders" and "SAF-orders" pools, and finally its SAF
                // destination.
                String batcherName = BATCHER_PREFIX + currComp;
                if (componentType == NFMessagingPreferences.CMPNT_TYPE_PRODUCER)
                {

                    MessageBatcher batcher = BatcherFactory
                            .getBatcher(batcherName);
                    if (batcher != null)
                    {
                        batcher.stop();
                    }
                    BatcherFactory.removeBatcher(batcherName);

                    NFProducerPool producerPool = producers.get(currComp);
                    if (producerPool != null)
                    {
                        producerPool.stop();
                        producers.remove(currComp);
                    }

                    // getting rid of the SAF context beans 
                    producerPool = producers.get(SAF_PREFIX + currComp);
                    if (producerPool != null)
                    {
                        producerPool.stop();
                        producers.remove(SAF_PREFIX + currComp);
                    }
                    
                    
                    /*
                     * Get the SAFEnabled destination for the FOSEnabled producers
                     */
               SAFManager.removeSAForFOSDestination(currComp);

                }

                removeESBHandles(componentType,destinationName);
                LOGGER.info("Removing " + currComp + " from "
                        + producerPropertyMap);
                producerPropertyMap.remove(currComp);
            }
        }
        // True means no components of this type remain, and kill uses that to shut down shared
        // resources.
        if (producerPropertyMap.size() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public Monitor getMonitor()
    {
        return monitor;
    }

    public boolean isRunning()
    {
        return isRunning;
    }
    public boolean isStarted(){
        return isRunning;
    }

    public Properties getProperties()
    {
        getPreferences();
        return NFMessagingPreferences.allProps;
    }

    protected NFMessagingPreferences getPreferences()
    {
        return ANFMessagingManager.preferences;
    }

    public ConcurrentHashMap<String, NFProducerPool> getProducers()
    {
        return producers;
    }

    /**
     * JMX methods
     */

    public void setMonitorName(String name)
    {
        monitor.setName(name);
    }

    /**
     * A full stop kills everything and then resets preferences and the monitor, so a later start
     * builds fresh ones.
     */
    public void stop() throws NFMessagingException
    {
        stop(null);
        // Clear all state
        clearAllState();
    }

    public void stop(String componentName) throws NFMessagingException
    {
        if (this == null)
        {
            LOGGER.info("NFMessagingManager is not running");
            return;
        }
        kill(componentName);
    }

    /*
     * Methods for controlling all consumers and producers
     */

    public static HashMap<String, ArrayList<INFMsgConsumer>> getConsumers()
    {
        return consumers;
    }

    private void clearAllState()
    {
        LOGGER.info("Clearing All State");
        NFMessagingPreferences.clear();
        // Setting monitor to null makes the next init create a new Monitor.
        monitor = null;
        // This assigns the static field through the instance reference, so every manager instance
        // sees the new preferences.
        this.preferences = new NFMessagingPreferences();
    }

    /**
     * Adds a component to a running system. Unlike init, a clashing producer name throws here, a
     * failure does not kill the component, and zero counts are not rejected.
     */
    protected void addComponents(String component, Properties properties)
            throws NFMessagingException
    {
        if (componentExists(NFMessagingPreferences.CMPNT_TYPE_PRODUCER, properties))
        {
            throw new NFMessagingException("Producers already running");
        }
        else if (componentExists(NFMessagingPreferences.CMPNT_TYPE_CONSUMER, properties))
        {
            throw new NFMessagingException("Consumers already running");
        }
        initProducers(component, properties);
        initConsumerCallables(component, properties);
    }

    /**
     * True when any new producer or consumer name clashes with a registered one or repeats within
     * its own list.
     */
    public static boolean isComponentExist(Properties properties)
    {

        if (componentExists(NFMessagingPreferences.CMPNT_TYPE_PRODUCER, properties)
                || componentExists(NFMessagingPreferences.CMPNT_TYPE_CONSUMER, properties))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // This can probably be moved out in a super class that can be used by the
    // stats class.

    @SuppressWarnings(
        { "unchecked" })
    public void pauseConsumer(String consumerName)
    {
        // Pauses every instance registered for the consumer. An unknown name throws
        // NFMessagingException.
        ArrayList<INFMsgConsumer> consumerCallables = consumers
                .get(consumerName);
        if (consumerCallables == null)
        {
            throw new NFMessagingException("Consumer for" + consumerName
                    + "does not exist");
        }
        Iterator itr = consumerCallables.iterator();
        while (itr.hasNext())
        {
            INFMsgConsumer consumer = (INFMsgConsumer) itr.next();
            consumer.pause();
        }
    }

    @SuppressWarnings(
        { "unchecked" })
    public void resumeConsumer(String consumerName)
    {
        // Resumes every instance of the consumer, mirroring pauseConsumer.
        ArrayList<INFMsgConsumer> consumerCallables = consumers
                .get(consumerName);
        if (consumerCallables == null)
        {
            throw new NFMessagingException("Consumer for" + consumerName
                    + "does not exist");
        }

        Iterator itr = consumerCallables.iterator();
        while (itr.hasNext())
        {
            INFMsgConsumer consumer = (INFMsgConsumer) itr.next();
            consumer.resume();
        }
    }

    public void pauseProducer(String producerName)
    {
        // Only the pool under the exact producer name is paused, not one under SAF_PREFIX.
        NFProducerPool producerPool = producers.get(producerName);
        if (producerPool == null)
        {
            throw new NFMessagingException("Producer " + producerName
                    + "does not exist");
        }
        producerPool.pause();
    }

    public void resumeProducer(String producerName)
    {
        NFProducerPool producerPool = producers.get(producerName);
        if (producerPool == null)
        {
            throw new NFMessagingException("Producer " + producerName
                    + "does not exist");
        }
        producerPool.resume();
    }

    /**
     * Resizes a running consumer to numCallables instances. Values below 1, or equal to the
     * current size, are ignored.
     */
    @SuppressWarnings(
        { "unchecked" })
    protected void setNumConsumerCallables(String consumerName, int numCallables)
            throws NFMessagingException
    {
        try
        {
            // Shadows the static map under the same name.
            HashMap<String, ArrayList<INFMsgConsumer>> consumers = ANFMessagingManager.consumers;

            if (consumers == null)
            {
                throw new NFMessagingException(
                        "No Consumer configured not found");
            }

            ArrayList<INFMsgConsumer> consumerCallables = consumers
                    .get(consumerName);

            if (consumerCallables == null)
            {
                throw new NFMessagingException("Consumer " + consumerName
                        + " not found");
            }

            int currentSize = consumerCallables.size();

            if (numCallables < 1)
            {
                return;
            }

            if (currentSize == numCallables)
            {
                return;
            }

            // Growing adds the difference, and new synchronous callables are submitted to the
            // shared thread pool. Shrinking kills and removes instances until the target is
            // reached.
            if (currentSize < numCallables)
            {
                // createConsumerCallables appends to this same list object. For example, growing
                // from 2 to 5 adds three instances, and the loop below submits indexes 2 to 4.
                createConsumerCallables(consumerName, numCallables
                        - currentSize);
                if (!NFMessagingPreferences.isAsynchronous(consumerName))
                {
                    if (threadPool == null)
                    {
                        threadPool = Executors.newCachedThreadPool();
                    }
                    for (int i = currentSize; i < consumerCallables.size(); ++i)
                    {
                        threadPool.submit((Callable) consumerCallables.get(i));
                    }
                }
            }
            else
            {
                // Shrinking kills instances from the front of the list. For example, going from 5
                // to 2 kills and removes the first three.
                while (consumerCallables.size() > numCallables)
                {
                    INFMsgConsumer consumer = consumerCallables.get(0);
                    consumer.kill();
                    consumerCallables.remove(consumer);
                }
            }
        }
        catch (Exception e)
        {
            // Only the message is kept when the error is rewrapped, so the original exception's
            // type and stack trace are lost.
            throw new NFMessagingException(e.getMessage());
        }
    }

    @SuppressWarnings(
        { "unchecked" })
    protected void setConsumerBatchSize(String consumerName, int newSize)
    {
        // Applies the new batch size to every instance of the consumer.
        ArrayList<INFMsgConsumer> consumerCallables = consumers
                .get(consumerName);
        if (consumerCallables == null)
        {
            throw new NFMessagingException("Consumer for" + consumerName
                    + " not found");
        }

        try
        {
            Iterator itr = consumerCallables.iterator();
            while (itr.hasNext())
            {
                INFMsgConsumer consumer = (INFMsgConsumer) itr.next();
                consumer.setBatchSize(newSize);
            }
        }
        catch (ClassCastException e)
        {
            // A ClassCastException anywhere in the loop is reported as the consumer not being a
            // batch consumer. Instances before the failing one keep the new size.
            throw new NFMessagingException("Invalid option " + consumerName
                    + " is not a batch consumer");
        }
    }

    @SuppressWarnings("unchecked")
    static void killConsumer(String consumerName)
    {
        // Kills every instance and drops the consumer's entry. The component map and preferences
        // are left as they are.
        ArrayList<INFMsgConsumer> consumerCallables = consumers
                .get(consumerName);
        if (consumerCallables == null)
        {
            throw new NFMessagingException("Consumer for" + consumerName
                    + "does not exist");
        }
        Iterator itr = consumerCallables.iterator();
        while (itr.hasNext())
        {
            INFMsgConsumer consumer = (INFMsgConsumer) itr.next();
            try
            {
                consumer.kill();
            }
            catch (Exception e)
            {
                LOGGER.error(e);
            }
        }
        consumers.remove(consumerName);
    }

    static void killAllConsumers()
    {
        Map.Entry<String, ArrayList<INFMsgConsumer>> entry = null;

        ArrayList<INFMsgConsumer> consumerCallables = null;
        Iterator itr = null;

        // Kills every instance of every consumer, logging each failure so the rest are still
        // killed, and then empties the map.
        Iterator<Map.Entry<String, ArrayList<INFMsgConsumer>>> iter = consumers
                .entrySet().iterator();

        while (iter.hasNext())
        {
            entry = iter.next();

            consumerCallables = entry.getValue();

            itr = consumerCallables.iterator();
            while (itr.hasNext())
            {
                INFMsgConsumer consumer = (INFMsgConsumer) itr.next();
                try
                {
                    consumer.kill();
                }
                catch (Exception e)
                {
                    LOGGER.error(e);
                }
            }
        }
        consumers.clear();
    }

    protected void killProducer(String producerName)
    {
        // Stops and removes only the pool under the exact name. The batcher and any SAF_PREFIX
        // pool are left alone.
        NFProducerPool producerPool = producers.get(producerName);
        if (producerPool == null)
        {
            throw new NFMessagingException("Producer " + producerName
                    + "does not exist");
        }
        producerPool.stop();

        producers.remove(producerName);
    }

    protected void killAllProducers()
    {
        NFProducerPool producerPool;

        Map.Entry<String, NFProducerPool> entry = null;

        // Stops every pool, including those under SAF_PREFIX names, and then empties the map.
        java.util.Iterator<Map.Entry<String, NFProducerPool>> iter = producers
                .entrySet().iterator();
        while (iter.hasNext())
        {
            entry = iter.next();

            producerPool = entry.getValue();

            producerPool.stop();
        }

        producers.clear();
    }

    public boolean isStartContextValid(Properties props)
    {

        if (props == null)
        {
            return false;
        }

        // Only the presence of a key is checked, so a key with an empty value still passes.
        if (!(props.containsKey("netflix.producer.names") || props
                .containsKey("netflix.consumer.names")))

        {
            return false;
        }

        return true;
    }

    /**
     * An explicit "false" turns multiplexing off. In every other case consumers get false and
     * producers get true. For example, a consumer property set to "true" still returns false.
     */
    protected boolean doMultiplexing(int componentType)
    {
        String property = (componentType == NFMessagingPreferences.CMPNT_TYPE_CONSUMER ? "netflix.consumer.multiplex"
                : "netflix.producer.multiplex");

        String propVal = ANFMessagingManager.preferences.getProperty(property);

        if (!StringUtils.isBlank(propVal))
        {
            if (propVal.equalsIgnoreCase("false"))
            {
                return false;
            }
        }
        // default to true for producers
        return ((componentType == NFMessagingPreferences.CMPNT_TYPE_CONSUMER) ? false
                : true);
    }

    protected int getConsumerCount(String consumerName){
        // Returns 0 for an empty registry or an unknown name. Otherwise it returns the number of
        // registered instances.
        if(consumers==null || consumers.size()==0){
            return 0;
        }
        ArrayList<INFMsgConsumer> consumer = consumers.get(consumerName);
        if(consumer==null){
            return 0;
        }
        return consumer.size();
        
    }
    
    protected Date getStartTime(){
        return startTime;
    }
    /**
     * Hook for subclasses, called once for each consumer before its instances are created. The
     * default only logs.
     */
    protected void initConsumerHandle(String consumerName, String componentName,
            Properties properties, String propertyPrefix,
            String destinationName, String consumerClassName,
            String errQueueName, String propName)
    {
        // Default DataCentre does not do anything with ESB Consumer Handle
        LOGGER.info("INitialising the default consumer handle");

    }

    /**
     * Hook for subclasses. The default returns null.
     */
    protected ESBHandle getProducerHandle(String componentName,
            String producerName, boolean saf)
    {

        // Default DataCenter does not have anything here

        return null;
    }

    protected void removeESBHandles(int componentType ,String destinationName){
      // Subclasses override this to release their ESB handles
    }
        

    
    
    /* Producers will override these method to send messages */

    public void sendMessages(String destinationName,
            List<Annotatable> annotatableList, int deliveryMode)
    {
        // Sends the elements in order. The first failure stops the rest and is rethrown wrapped,
        // and the null-list error is wrapped the same way. For example, if the second of three
        // elements fails, only the first has been sent.
        try
        {
            if (annotatableList == null)
            {
                throw new RuntimeException("Cannot send a null message");
            }

            for (Annotatable annotatable : annotatableList)
            {
                sendMessage(destinationName, annotatable, deliveryMode);
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    public void sendMessage(String destinationName, Annotatable annotatable,
            int deliveryMode)
    {
        try
        {
            if (annotatable == null)
            {
                throw new RuntimeException("Cannot send a null message");
            }
            // The annotatable is turned into an event map and then into an EventMessage. Delivery
            // is persistent only when deliveryMode equals MSG_DEL_MODE_PERSISTENT, and any other
            // value is non-persistent.
            EventMessage eventMessage = new EventMessage(
                    NFLogger.createEventMap(annotatable));
            sendMessage(destinationName, eventMessage.getMessage(),
                    NFMessagingManager.MSG_DEL_MODE_PERSISTENT == deliveryMode ? true
                            : false);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing by default. Producer subclasses override it to perform the actual send.
     */
    public void sendMessage(String destinationName, Serializable message,
            boolean persistent)
    {
    }

    /************************ OFFICIAL JMX METHODS **************************** */
    /** Get the total number of producer pools */
    static int getProducerPoolCount(String producerName)
    {
        // A producer whose destination has SAF enabled keeps its pool under SAF_PREFIX plus its
        // name. For example, "orders" is then looked up as "SAF-orders". A missing pool returns 0.
        if(SAFManager.isSAFEnabled(NFMessagingPreferences.getDestinationName(producerName))){
            //This producer uses SAF
            producerName = SAF_PREFIX + producerName;
         }
        NFProducerPool pool = producers.get(producerName);
        if (pool != null)
        {
            return pool.getCount();
        }
        return 0;
    }

    /** Get the count of consumer threads per consumer */
    static int getConsumerThreadCount(String consumerName)
    {
        // Counts registered instances, including asynchronous wrappers, and returns 0 for an
        // unknown consumer.
        List consumerThreads =  consumers.get(consumerName);
        if(consumerThreads != null)
        {
            return consumerThreads.size();
        }
        return 0;
    }
    
    protected void sendBatchedNonPersistentMessage(final String destinationName, Object message)
    {
        // The batcher is keyed by the producer that the destination maps to, and is created on
        // first use. Its processor sends to the destinationName captured when it was created.
        // Later calls for another destination that maps to the same producer reuse it.
        String producerName = NFMessagingPreferences
                .getProducerName(destinationName);
        String batcherName = BATCHER_PREFIX + producerName;
        MessageBatcher batcher = BatcherFactory.getBatcher(batcherName);
        if (batcher == null)
        {
            batcher = BatcherFactory.createBatcher(batcherName,
                    new MessageProcessor<Object>()
                    {
                        public void process(List<Object> objects)
                        {
                            try
                            {
                                sendNonPersistentMessages(objects, destinationName);
                            }
                            catch (Throwable e)
                            {
                                // Errors are printed inside the processor, so a failed batch does
                                // not escape into the batcher.
                                e.printStackTrace();
                            }
                        }
                    });

        } 
        // A blocking batcher handles the message on the calling thread through processSync.
        // Otherwise the message is queued with process.
        if(batcher.isBlocking()){
            batcher.processSync(message);
        }else{
            batcher.process(message);
        }
    }
    
    protected void sendBatchedNonPersistentMessages(final String destinationName, List<Object> messages)
    {
        // Uses the same key and lazy creation as the single-message variant. Unlike that variant,
        // it always calls process without checking isBlocking.
        String producerName = NFMessagingPreferences
                .getProducerName(destinationName);
        String batcherName = BATCHER_PREFIX + producerName;
        MessageBatcher batcher = BatcherFactory.getBatcher(batcherName);
        if (batcher == null)
        {
            batcher = BatcherFactory.createBatcher(batcherName,
                    new MessageProcessor<Object>()
                    {
                        public void process(List<Object> objects)
                        {
                            try
                            {
                                sendNonPersistentMessages(objects, destinationName);
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }

                    });
        }
        batcher.process(messages);
    }
    
    
    /**
     * Subclasses implement the actual send of one batch. Both batched send methods call it from
     * their processors.
     */
    public abstract void sendNonPersistentMessages(List<Object> messages, String destinationName);
    public Set<String> getImplementationTypes()
    {
        // Holds every implementation type seen by initProducers across all components.
        return implementationTypes;
    }

}
