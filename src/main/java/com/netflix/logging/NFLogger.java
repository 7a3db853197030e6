package com.netflix.logging;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.eventbus.filter.EventFilterCompiler;
import com.netflix.eventbus.spi.EventFilter;
import com.netflix.logging.aggregator.CounterAggregator;
import com.netflix.logging.aggregator.IAggregatorStatusWriter;
import com.netflix.logging.aggregator.RealTimeCounterAggregator;
import com.netflix.logging.aggregator.RealTimeTracerAggregator;
import com.netflix.logging.aggregator.TracerAggregator;
import com.netflix.logging.aggregator.visitors.CounterHtmlVisitorImpl;
import com.netflix.logging.aggregator.visitors.CounterJsonVisitorImpl;
import com.netflix.logging.aggregator.visitors.RealTimeTracerHtmlVisitorImpl;
import com.netflix.logging.aggregator.visitors.TracerHtmlVisitorImpl;
import com.netflix.logging.aggregator.visitors.TracerJsonVisitorImpl;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.AnnotationProcessor;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.StaticColumn;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.chukwa.GlobalInjectorContainer;
import com.netflix.logging.chukwa.MessageLossMonitor;
import com.netflix.logging.dto.CountEntry;
import com.netflix.logging.dto.TracerEntry;
import com.netflix.logging.log4jAdapter.Log4jLoggingAdapter;
import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.logging.messaging.EventAttribute;
import com.netflix.logging.util.AnnotatableLoggingEvent;
import com.netflix.logging.util.LoggingEventBus;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorRegistry;

import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Logger that forwards messages and annotated events to a logging adapter.
 * <p>
 * Before logging events, the logger needs to be initialized by calling {@link #start()}.  After logging events,
 * the logger needs to be shutdown by calling {@link #stop()}.
 * 
 */
public class NFLogger implements INFLoggingAdapter, INFLogger {
    /**
     * Passed as the caller class name, so location lookup starts past LogManager's own frames.
     */
    private static final String CALLER_FQCN = LogManager.class.getName();
    private static final ILog LOGGER = LogManager.getLogger(NFLogger.class);
    private static final String DATACENTER_CLOUD = "cloud";
    private static final String DATACENTER_NDC = "ndc";
    private static final String NETFLIX_DATACENTER_PROPERTY = "netflix.datacenter";
    private static final String USER_DIR = "user.dir";
    private static final String LOGGING_HOME = "logging.home";
    private static final String CATALINA_BASE = "catalina.base";
    public static final String LOGGING_NAMESPACE = "LOGGING.namespace";
    private static final String LOGGING_PACKAGE = "netflix.logging";
    private static final String JAVA_PACKAGE = "java";
    public static final String MESSAGE_BUS = "netflix.logging.messagebus";
    public static final String SQS_ENABLED = "netflix.logging.sqs";

    /**
     * Simple caching wrapper around FastProperties to eliminate the extra by-name lookup at runtime.  Used for performance optimization.
     */
    private static class FastPropertyCache {
        private static final String DEFAULT_PREFIX = "netflix.logging.";

        private final ConcurrentHashMap<String, FastProperty> cache = new ConcurrentHashMap<String, FastProperty>();

        private final String prefix;
        private final String suffix;

        public FastPropertyCache(String suffix) {
            this(DEFAULT_PREFIX, suffix);
        }

        public FastPropertyCache(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        public final String getPrefix() {
            return prefix;
        }

        public final String getSuffix() {
            return suffix;
        }

        /**
         * Racing threads may each build a FastProperty. putIfAbsent makes all of them return the
         * first one stored.
         */
        public final FastProperty get(String s) {
            FastProperty fp = cache.get(s);
            if (fp == null) {
                fp = FastProperty.getInstance(getPropName(s));
                FastProperty oldFp = cache.putIfAbsent(s, fp);
                if (oldFp != null)
                    fp = oldFp;
            }
            return fp;
        }

        public String getPropName(String s) {
            // For example "netflix.logging." + "com.foo.Event" + ".logcontext" gives
            // "netflix.logging.com.foo.Event.logcontext".
            return prefix + s + suffix;
        }
    }

    /**
     * These caches are keyed by the event's class name, giving one property per event class.
     */
    private static final FastPropertyCache METADATA_CACHE_FP_CACHE = new FastPropertyCache(".metadataCache");
    private static final FastPropertyCache LOGCONTEXT_FP_CACHE = new FastPropertyCache(".logcontext");
    private static final FastPropertyCache CONSUMER_STORAGE_TYPE_FP_CACHE = new FastPropertyCache(".consumerStorageType");

    /**
     * This caching map allows you to drop the extra string concatenation that is often necessary to
     * expand scoped metadata tables.
     *
     * The keys of the outer map are the column names, the keys of the inner maps are the keys of the
     * column's map value, and the values of the inner maps are the composite keys "columnName.key" used
     * in the event map.  For example, for a column called metaTable with the keys foo1 and foo2 this map will hold:
     *
     * metaTable -> (foo1 -> metaTable.foo1 , foo2 -> metaTable.foo2)
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> EVENT_MAP_NAME_CACHE = new ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>>();

    /**
     * The logging adapter being used to do actual logging.
     */
    private INFLoggingAdapter loggingAdapter = new Log4jLoggingAdapter();

    @VisibleForTesting
    void setLoggingAdapter( INFLoggingAdapter adapter )
    {
    	loggingAdapter = adapter;
    }
	
    /**
     * Execution Counters that will emit the different severity levels of log statement.
     * 
     */
	private final AtomicLong _errorCounter = new AtomicLong();
	private final AtomicLong _fatalCounter = new AtomicLong();
	private final AtomicLong _infoCounter = new AtomicLong();
	private final AtomicLong _debugCounter = new AtomicLong();
	private final AtomicLong _warnCounter = new AtomicLong();
	
	
    /**
     * The properties controlling this executor.
     */
    protected static Properties props = new Properties();
    /**
     * Starts true, so logEvent drops every event until start() runs.
     */
    private static volatile boolean hasShutdown = true;

    /**
     * Limits the "not initialized" warning to once per start cycle; start() clears it.
     */
    private static boolean hasWarned;

    /**
     * Defaults to "ndc". Logging context is attached only when this is "cloud".
     */
    private static final FastProperty.StringProperty datacenterProperty = new FastProperty.StringProperty(NETFLIX_DATACENTER_PROPERTY, DATACENTER_NDC);

    private static final AtomicReference<Map<String, EventFilter>> TRACE_MESSAGE_FILTERS
        = new AtomicReference<Map<String, EventFilter>>();

    /**
     * Parses trace filters of the form "tableName:expression", separated by ";\n".
     * 
     * @param value the filter definitions
     * @return the compiled filters by table name, or an empty map if the value is empty or invalid
     */
    public static Map<String, EventFilter> buildTraceMessageSet(String value) {
        if (value.isEmpty())
            return Collections.emptyMap();
        try {
            Map<String, EventFilter> filterMap = Maps.newHashMap();
            // Entries are split on ';' followed by a newline. "T1: a = 1;\nT2: b = 2;" gives "T1:
            // a = 1" and "T2: b = 2;".
            String[] filters = value.split("\\;\\n");
            for (String f : filters) {
                int del = f.indexOf(':');
                if (del == -1)
                    throw new IllegalArgumentException("no name delimiter");
                // Text before the first ':' is the table name. A later entry with the same name
                // replaces the earlier one.
                String tableName = f.substring(0, del).trim();
                // The expression runs up to the last ';' if there is one, so "T2: b = 2;" yields
                // "b = 2".
                String expr = f.substring(del + 1, f.lastIndexOf(';') == -1 ? f.length() : f.lastIndexOf(';')).trim();
                EventFilter eventFilter = EventFilterCompiler.compileInfixNotation(expr);
                filterMap.put(tableName, eventFilter);
            }
            return filterMap;
        } catch (Exception e) {
            // One bad entry discards the whole set, and no filters apply.
            LOGGER.error("invalid trace filter string: " + e.getMessage());
        }
        return Collections.emptyMap();
    }

    public static final FastProperty.StringProperty MESSAGE_FILTERS_TO_TRACE_PROP = new FastProperty.StringProperty(
        "netflix.chukwaClient.traceMessageFilter", "") {
        protected void propertyChanged() {
            // Recompiled on every property change and swapped in atomically, so readers see either
            // the old map or the new one.
            TRACE_MESSAGE_FILTERS.set(buildTraceMessageSet(getValue()));
        }
    };

    public NFLogger(Properties props) {
    	init(props);
    }

    public NFLogger() {
	}

	private void init(Properties appProps) {
		List<String> loggingNameSpaceList = new ArrayList<String>();
		try {
			loggingNameSpaceList.add(NetflixConfiguration.getInstance().getString(
					LOGGING_NAMESPACE));
			loggingNameSpaceList.add(LOGGING_PACKAGE);
			loggingNameSpaceList.add("log4j");
			loggingNameSpaceList.add(JAVA_PACKAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Overwrites the static props shared by every instance. Only keys under the listed
		// namespaces are kept.
		props = getLoggingProperties(appProps, loggingNameSpaceList);
		String loggingHome = System.getProperty(LOGGING_HOME);
		// logging.home falls back to catalina.base, then user.dir, with "/logs" appended.
		// catalina.base "/srv/app" gives "/srv/app/logs".
		if (loggingHome == null) {
			loggingHome = System.getProperty(CATALINA_BASE);
			if (loggingHome == null) {
				loggingHome = System.getProperty(USER_DIR);
			}
			System.setProperty(LOGGING_HOME, loggingHome + "/logs");
		}
		// Runs after logging.home is set, so the property is in place when the adapter is built.
		loggingAdapter = new Log4jLoggingAdapter(props);
	}

	/**
	 * Keeps an entry if its key starts with any name in the list. Keys and values are stored as
	 * their toString forms.
	 */
	private Properties getLoggingProperties(Properties props, List<String> startNameList) {
		Properties filteredProps = new Properties();
		boolean addProperty = false;
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			addProperty = false;
			for (String startName : startNameList) {
				if (entry.getKey().toString().startsWith(startName)) {
					addProperty = true;
					break;
				}
			}
			if (addProperty) {
				filteredProps.setProperty(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		return filteredProps;
	}

	public Properties getProperties() {
		return props;
	}

    private MessageLossMonitor monitor = new MessageLossMonitor(null);

    /**
     * This method should be called once to initialize the LogManager prior to logging any events.
     */
    @Override
    public void start() {
        // Cleared first so logEvent accepts events. hasWarned is reset so the next shutdown warns
        // again.
        hasShutdown = false;
        hasWarned =false;
        loggingAdapter.start();
        
        // Start the tracer and counter aggregators with their status writers
        Tracer.start(TracerAggregator.getInstance(), new IAggregatorStatusWriter() {
			public void writeToHtml(java.io.PrintWriter out, boolean fullNames) {
				TracerAggregator.getInstance().accept(new TracerHtmlVisitorImpl(out, fullNames));
			}

			public void writeToJson(java.io.PrintWriter out, boolean fullNames) {
				TracerAggregator.getInstance().accept(new TracerJsonVisitorImpl(out, fullNames));
			}
		}, false);
        Tracer.start(RealTimeTracerAggregator.getInstance(), new IAggregatorStatusWriter() {
			public void writeToHtml(java.io.PrintWriter out, boolean fullNames) {
				RealTimeTracerAggregator.getInstance().accept(new RealTimeTracerHtmlVisitorImpl(out, fullNames));
			}

			public void writeToJson(java.io.PrintWriter out, boolean fullNames) {
				RealTimeTracerAggregator.getInstance().accept(new TracerJsonVisitorImpl(out, fullNames));
			}
		}, true);

        Counter.start(CounterAggregator.getInstance(), new IAggregatorStatusWriter() {
			public void writeToHtml(java.io.PrintWriter out, boolean fullNames) {
				CounterAggregator.getInstance().accept(new CounterHtmlVisitorImpl(out, fullNames));
			}

			public void writeToJson(java.io.PrintWriter out, boolean fullNames) {
				CounterAggregator.getInstance().accept(new CounterJsonVisitorImpl(out, fullNames));
			}
		});
        Counter.start(RealTimeCounterAggregator.getInstance(), true);
        
        MonitorRegistry.getInstance().registerObject(this);
        // A failing loss monitor is logged and ignored. Logging still starts.
        try {
            monitor.start();
        } catch (Exception e) {
            // Ignoring if the monitoring does not start, will not stop the loggin from working
            LOGGER.error("Exception on chukwa message loss monitoring start: " + e.getMessage(), e);
        }
    }

    /**
     * This method should be called once to clean up any LogManager state.
     */
    @Override
    public void stop() {
    	Tracer.stop();
    	Counter.stop();
        // From here on logEvent returns early, even though the adapter is still open until the
        // next lines.
        hasShutdown = true;
        MonitorRegistry.getInstance().unRegisterObject(this);
        loggingAdapter.stop();
        monitor.close();
        GlobalInjectorContainer.shutdown();
    }

    /**
     * Log an message with the specified {@link LogManager.Level}, and increment the counter for that level.
     * @param messagePrefix
     * @param message
     * @param level
     */
    public final void log(String messagePrefix, Object message, LogManager.Level level) {
    	// Counters count only messages accepted by shouldLogThis. The count is taken before the
    	// adapter call, so it stands even if that call throws.
    	if( shouldLogThis(messagePrefix, message, level) ) {
      	  incrementStats( level );
          loggingAdapter.log(CALLER_FQCN, messagePrefix, enhance(messagePrefix,message), level, null);
    	}
    }
    
    /**
     * 
     * Update the execution counters based on the level of logging that is being performed
     * 
     * @param level - LogManager level of the message to be logged
     */

	private void incrementStats(LogManager.Level level) {
		// Levels outside these five are not counted.
		switch (level) {
		  case FATAL:_fatalCounter.incrementAndGet();
		             break;
		  case ERROR:_errorCounter.incrementAndGet();
		             break;
		  case WARN:_warnCounter.incrementAndGet();
		             break;
		  case INFO:_infoCounter.incrementAndGet();
		             break;
		  case DEBUG:_debugCounter.incrementAndGet();
		             break;
		  default:
			         break;
		 }
	}

    /**
     * Log an message with the specified {@link LogManager.Level}, and increment the counter for that level.
     * @param messagePrefix
     * @param message
     * @param level
     * @param loggerName the logger to log with - can be null
     */
    public final void log(String messagePrefix, Object message, LogManager.Level level, Object loggerName) {
    	if( shouldLogThis(messagePrefix, message, level) ) {
      	  incrementStats( level );
          loggingAdapter.log(CALLER_FQCN, messagePrefix, enhance(messagePrefix,message), level, loggerName);
    	}
    }

    /**
     * 
     * Encapsulate the log4j message addition
     * 
     * @param message
     * @param level
     * @param loggerName
     */
    @Override
    public final void log(Object message, LogManager.Level level, String loggerName) {
        // Skips shouldLogThis, enhance and the level counters. logEvent uses this path, so events
        // never add to the INFO count.
        loggingAdapter.log(message, level, loggerName);
    }

    /**
     * @param e - Data object representing an Event which can be logged; any errors while logging
     *            are logged and swallowed
     */
    @Override
    public final void logEvent(Annotatable e) {

    	try {

    		if (hasShutdown()) {
    			return;
    		}

    		// get a map of all the annotation values.
    		Map<Object, Object> eventMap = createEventMap(e);
    		
    		String className = (String) eventMap.get(EventAttribute.CLASS_NAME);
    		// Context is added only when the per-class property (default true) allows it and the
    		// datacenter is "cloud".
    		boolean shouldLogContext = LOGCONTEXT_FP_CACHE.get(className).getBoolean(true) && DATACENTER_CLOUD.equals(datacenterProperty.get());

    		// Add the current logging context values to the event
    		if( shouldLogContext ) {
    			Set<String> contextKeys = LoggingAspect.getContextSet();
    			if(contextKeys != null)
    			{
    				for (String key : contextKeys)
    				{
    					// Context values are stored as strings and replace annotated columns with
    					// the same key. Null values are skipped.
    					Object loggingContextObject = LoggingAspect.getLoggingContext(key, false);
    					String value = (loggingContextObject != null) ? loggingContextObject.toString() : null;
    					if (value != null)
    					{
    						eventMap.put(key, value);
    					}
    				}
    			}
    		}
    		
    		boolean shouldUseMetadataCache = METADATA_CACHE_FP_CACHE.get(className).getBoolean(true);
            // The flag is written only when caching is turned off for this class.
            if ( !shouldUseMetadataCache  )
                eventMap.put(EventAttribute.NO_CACHE_METADATA, Boolean.TRUE);
    		// The DB resource name is used first, then XML. The result is null if neither is
    		// present.
    		String tableName = getResourceName(eventMap);
    	    boolean shouldTrace = shouldTrace(eventMap, tableName);
            if (shouldTrace)
                eventMap.put(EventAttribute.CHUKWA_TRACEABLE, Boolean.TRUE);

    		// send the event map to the actual logging
    		Counter.increment(String.format("LogManager:logEvent:%s:%s", className, tableName));
    		// The event class name serves as the logger name.
    		log(eventMap, LogManager.Level.INFO, className);
    		
    		LoggingEventBus.getInstance().post(new AnnotatableLoggingEvent(className, tableName, eventMap, "nflogger.logEvent", shouldTrace));

    	} catch( Throwable th) {
    		// Any failure, including Errors, drops this event and is only logged.
    		LOGGER.error(th);
    	}
    }

    private AtomicLong _messageFilterError = new AtomicLong(0);

    static {
        // Must stay below MESSAGE_FILTERS_TO_TRACE_PROP. Static initializers run in textual order,
        // and the property would still be null.
        TRACE_MESSAGE_FILTERS.set(buildTraceMessageSet(MESSAGE_FILTERS_TO_TRACE_PROP.get()));
    }

    private boolean shouldTrace(Map<Object, Object> eventMap, String tableName) {
        if (eventMap == null)
            return false;
        // No filter for the table means the event is not traced.
        EventFilter filter = TRACE_MESSAGE_FILTERS.get().get(tableName);
        if (filter != null) {
            try {
                return filter.apply(eventMap);
            } catch (Exception e) {
                // A filter that throws counts as "not traced" and bumps messageFilterError.
                LOGGER.error("Exception on applying filter rule: " + e.getMessage());
                _messageFilterError.incrementAndGet();
            }
        }
        return false;
    }

    private String getResourceName(Map<Object, Object> eventMap) {
        if (eventMap != null) {
            // Keys are ConsumerStorageType constants, as createEventMap stores them, not strings.
            // Values must be Strings.
            String s = (String)eventMap.get(ConsumerStorageType.DB);
            return s != null ? s : (String)eventMap.get(ConsumerStorageType.XML);
        }
        return null;
    }

    @Override
    public void logTracer(TracerEntry tracer) {
        logEvent(tracer);
        
    }

    @Override
    public void logCounter(CountEntry counter) {
        logEvent(counter);
    }

    /**
     * Indicates whether this message should be logged. Classes that extend
     * {@link NFLogger} can use this to easily control logging of their
     * messages.  The default implementation returns true.
     * 
     * @param messagePrefix the message prefix for the message to log
     * @param message the message for the message to log
     * @param level the level we would log at
     * @return whether or not this message should be logged
     */
    public boolean shouldLogThis(String messagePrefix, Object message,
            LogManager.Level level) {
        // Override hook. Returning false skips counting and logging.
        return true;
    }

    /**
     * 
     * Enhance the message being logged with additional information.
     * The default implementation returns the message unchanged.
     *
     * @param messagePrefix prefix for the message
     * @param message object message
     * @return the message to log
     */
    public Object enhance(String messagePrefix, Object message) {
        // Override hook. Its result is what reaches the adapter.
        return message;
    }
	/**
	 * 
	 * createEventMap Generates the EventMap based on the incoming Object.
	 * 
	 * @param o
	 * @return HashMap of all user and internal identifiable fields in the object
	 * @throws Exception
	 */
    public static HashMap<Object, Object> createEventMap(Annotatable o) throws Exception {

        HashMap<Object, Object> eventMap = new HashMap<Object, Object>();

        
        if (o == null) {
            // Thrown as a checked exception. logEvent catches it and logs it.
            throw new Exception("The object is null");
        }
        Class c = o.getClass();
        // get the list of annotated methods
        AnnotationProcessor.ScaleAnnotation annotation = AnnotationProcessor.getInstance().getAnnotation(c);

        String className = c.getName();
        eventMap.put(EventAttribute.CLASS_NAME, className);

        long uid = 0;
        
        try {
            // ObjectStreamClass.lookup returns null for non-Serializable classes. The call then
            // fails and uid stays 0.
            uid = ObjectStreamClass.lookup(c).getSerialVersionUID();
        } catch ( Exception e ) {
            System.out.println("Cannot find serial version uid for "+c);
        }
        eventMap.put(EventAttribute.SERIAL_VERSION_UID, uid);

        String consumerStorageType = CONSUMER_STORAGE_TYPE_FP_CACHE.get(className).getString();

        if (consumerStorageType != null) {
            // Must be exactly "DB" or "XML" (case-sensitive). Anything else throws and the event
            // is dropped.
            if ((!ConsumerStorageType.DB.name().equals(consumerStorageType))
                    && (!ConsumerStorageType.XML.name().equals(consumerStorageType))) {

                throw new RuntimeException(new StringBuilder().append("The value for property ")
                        .append(consumerStorageType).append(" is not valid!. ")
                        .append("It has to be one of the following values : DB,XML").toString());
            }

            // The property overrides the storage type from the annotation.
            annotation.setConsumerStorageType(ConsumerStorageType.valueOf(consumerStorageType));
        }

        if (annotation.getConsumerStorageType() != null)
            eventMap.put(annotation.getConsumerStorageType(), annotation.getResourceName());

        if (annotation.getEventTypeName() != null) {
            eventMap.put(EventAttribute.EVENT_TYPE, annotation.getEventTypeName());

        }

        // populate using methods
        String annotatedColumnName = null;
        Object value = null;
        for (Map.Entry<Method, Column> entry : annotation.getMethodAnnotationMap().entrySet()) {
            annotatedColumnName = entry.getValue().value();
            if (annotatedColumnName == null) {
                continue;
            }

            // Getters are called with no arguments. An exception aborts the whole event.
            value = entry.getKey().invoke(o, (Object[]) null);
            populateEventMap(annotatedColumnName, value, eventMap);
        }

        // populate using fields

        for (Map.Entry<Field, StaticColumn> entry : annotation.getFieldAnnotationMap().entrySet()) {
            annotatedColumnName = entry.getValue().value();
            if (annotatedColumnName == null) {
                continue;
            }

            value = entry.getKey().get(o);
            populateEventMap(annotatedColumnName, value, eventMap);
        }

        return eventMap;
    }

    /**
     * populate part of the event map from the appropriate method on the provided object
     *
     * @param columnName
     * @param columnValue
     * @param eventMap
     */
    private static void populateEventMap(String columnName, Object columnValue, HashMap<Object, Object> eventMap) {
        if (columnValue == null) {
            // Null is stored as "" so the column is present rather than missing.
            eventMap.put(columnName, "");
            return;
        }

        // Store the metaddata as a multi-value
        if (Map.class.isInstance(columnValue)) {
            Object entryValue = null;
            for (Map.Entry<?, ?> mapEntry : ((Map<?, ?>) columnValue).entrySet()) {
                entryValue = mapEntry.getValue();
                if (entryValue != null)
                    eventMap.put(getEventMapKey(columnName, mapEntry.getKey()), entryValue);
            }
        } else {
            eventMap.put(columnName, columnValue);
        }
    }

    private static Object getEventMapKey(String columnName, Object key) {
        // A blank column name leaves map keys unprefixed.
        if ((columnName == null)||(columnName.trim().isEmpty()))
            return key;

        if (key instanceof String) {
            String keyString = (String) key;

            // Only String keys are cached, per column. The cache grows with every distinct
            // column/key pair and is never cleared.
            ConcurrentHashMap<Object, Object> cache = EVENT_MAP_NAME_CACHE.get(columnName);
            if (cache == null) {
                cache = new ConcurrentHashMap<Object, Object>();
                ConcurrentHashMap<Object, Object> oldCache = EVENT_MAP_NAME_CACHE.putIfAbsent(columnName, cache);
                if (oldCache != null)
                    cache = oldCache;
            }
            Object value = cache.get(keyString);
            if (value == null) {
                // For example "metaTable" and "foo1" give "metaTable.foo1". The same instance is
                // then reused for later lookups.
                value = columnName + '.' + keyString;
                Object oldValue = cache.putIfAbsent(keyString, value);
                if (oldValue != null)
                    value = oldValue;
            }
            return value;
        } else {
            // Non-String keys are concatenated on every call, using toString.
            return columnName + '.' + key.toString();
        }
    }

    /**
     * Static, so shutdown state is shared by all instances.
     */
    public static boolean hasShutdown() {
        if (hasShutdown) {
            if (!hasWarned) {
                hasWarned = true;
                LOGGER.warn("LogManager has not been initialized or it has already been shutdown.");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isDebugEnabled(Object loggerName) {
        return loggingAdapter.isDebugEnabled(loggerName);
    }

    @Override
    public boolean isLevelEnabled(Object loggerName, LogManager.Level level) {
        return loggingAdapter.isLevelEnabled(loggerName, level);
    }
    
    /**
	 * 
	 * getTotalErrorsLogged Emits the number of statements logged with error level
	 * 
	 * @return long - Number of error statements logged
	 */
    
    @Monitor(dataSourceName = "TotalErrorsLogged", type = DataSourceType.DERIVE)
    public long getTotalErrorsLogged() {
        return _errorCounter.get();
    }
    
    /**
	 * 
	 * getTotalFatalsLogged Emits the number of statements logged with fatal level
	 * 
	 * @return long - Number of fatal statements logged
	 */
    
    @Monitor(dataSourceName = "TotalFatalsLogged", type = DataSourceType.DERIVE)
    public long getTotalFatalsLogged() {
        return _fatalCounter.get();
    }
    
    /**
   	 * 
   	 * getTotalWarnsLogged Emits the number of statements logged with warn level
   	 * 
   	 * @return long - Number of warn statements logged
   	 */
    
    @Monitor(dataSourceName = "TotalWarnsLogged", type = DataSourceType.DERIVE)
    public long getTotalWarnsLogged() {
        return _warnCounter.get();
    }
    
    /**
   	 * 
   	 * getTotalInfosLogged Emits the number of statements logged with info level
   	 * 
   	 * @return long - Number of info statements logged
   	 */
    
    @Monitor(dataSourceName = "TotalInfosLogged", type = DataSourceType.DERIVE)
    public long getTotalInfosLogged() {
        return _infoCounter.get();
    }
    
    /**
   	 * 
   	 * getTotalDebugsLogged Emits the number of statements logged with debug level
   	 * 
   	 * @return long - Number of debug statements logged
   	 */
    
    @Monitor(dataSourceName = "TotalDebugsLogged", type = DataSourceType.DERIVE)
    public long getTotalDebugsLogged() {
        return _debugCounter.get();
    }
    
    @Monitor(dataSourceName = "messageFilterError", type = DataSourceType.COUNTER)
    public long getMessageFilterErrorCount() {
        return _messageFilterError.get();
    }

    @Override
    public Object getLogger(String name) {
        return loggingAdapter.getLogger(name);
    }

    @Override
    public void log(String fqcn, String prefix, Object message, LogManager.Level deflevel, Object logger) {
    	if( shouldLogThis(prefix, message, deflevel) ) {
      	  incrementStats( deflevel );
          loggingAdapter.log(fqcn, prefix, enhance(prefix,message), deflevel, logger);
    	}
    }
}
