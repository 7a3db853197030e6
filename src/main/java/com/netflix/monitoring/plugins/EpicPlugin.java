/*
 * Collects numeric metrics and hands each one as a Metric to an IStatWriter. The metrics come from
 * JMX beans on the platform MBean server (application beans, GC, memory, OS and Tomcat beans) and
 * from values that callers push through logStat. The constructor schedules a StatLoggingThread on
 * a two-thread pool at a fixed delay. Each run either posts this object as a payload to a v2 URI
 * over a REST client, or calls collectAllStats, which sets up a writer, gathers the stats, runs
 * the registered callbacks and may then close the channel. The writer and socket channel are
 * shared mutable state: connectToEpicAPI replaces them, ensureChannelIsClosed clears them, and
 * logStat silently drops values while no writer is set.
 */
package com.netflix.monitoring.plugins;

import com.google.common.base.Throwables;
import com.netflix.appinfo.AmazonInfo;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.shared.Application;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.monitoring.DataSourceType;
import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.util.concurrent.NFScheduledExecutorPool;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * The annotation names the converter class by string, and StatLoggingThread.run passes this
 * instance as the POST body in v2 mode.
 */
@PayloadConverter("com.netflix.monitoring.plugins.JsonPayloadConverter")
public class EpicPlugin implements IPayload {
    private static final ILog s_logger = LogManager.getLogger(EpicPlugin.class);

    /**
     * In the cloud, this application name is looked up in discovery to find the proxy hosts to
     * connect to.
     */
    private static final String EPIC_APP = "EPICPROXY";

    /**
     * Prefix shared by the connect-failure counter and the tracer names.
     */
    private static final String PREFIX = "EpicClient: ";

    /**
     * Composite item that must hold the name of a DataSourceType constant; logCompositeData passes
     * it to valueOf.
     */
    private static final String STR_TYPE = "Type";

    /**
     * Composite item that holds the reported value; its open type decides whether it is read as a
     * double or a long.
     */
    private static final String STR_CURRENT_VALUE = "CurrentValue";

    /**
     * Two threads are needed because the scheduled collection waits on getAttributeValue futures
     * submitted to this same pool. With one thread, each submitted read would sit queued behind
     * the waiting task and always time out.
     */
    private static final int THREAD_POOL_SIZE = 2;

    /**
     * Used when the period property is unset; at 60 s, collections slower than 30000 ms are logged
     * as warnings.
     */
    private static final int DEFAULT_PERIOD_IN_SECS = 60;

    /**
     * Proxy port used in the cloud; outside the cloud the configured port is used instead.
     */
    private static final int DEFAULT_PORT = 7001;

    /**
     * Metric name under which autoCollectStats reports how many attributes the filter skipped.
     */
    private static final String NUM_IGNORED = "EpicPlugin_NumIgnored";

    /** The number of seconds between two collections of stats */
    public static final String PROP_SEND_PERIOD = "netflix.epic.period";

    /** The epic host used outside the cloud */
    public static final String PROP_EPICAPI_HOST = "netflix.epic.dc.host";

    /** The epic port used outside the cloud */
    public static final String PROP_EPICAPI_PORT = "netflix.epic.dc.port";

    /** The name of the plugin to use (defaults to the app name) */
    public static final String PROP_PLUGIN_NAME_OVERRIDE = "netflix.epic.plugin.name";

    public static final String PROP_PLUGIN_PASSWORD = "netflix.epic.plugin.password";

    /**
     * When on, every run builds a quota writer over an in-memory writer instead of opening a
     * socket.
     */
    private static final FastProperty.BooleanProperty PROP_TEST_MODE_ENABLED = new FastProperty.BooleanProperty(
            "netflix.epic.test_mode.enabled", false);

    /**
     * Master switch; it is checked both in StatLoggingThread.run and in collectAllStats.
     */
    private static final FastProperty.BooleanProperty PROP_IS_ENABLED = new FastProperty.BooleanProperty(
            "netflix.epic.enabled", true);

    /**
     * Read only once, when the field below is initialized; later changes come through
     * setAutomaticStatsCollection, not from this property.
     */
    private static final FastProperty.BooleanProperty PROP_AUTO_COLLECTION_ENABLED = new FastProperty.BooleanProperty(
            "netflix.monitoring.auto_collection.enabled", true);

    private static final FastProperty.BooleanProperty PROP_TOMCAT_COLLECTION_ENABLED = new FastProperty.BooleanProperty(
            "netflix.monitoring.tomcat_collection.enabled", true);

    private static final FastProperty.BooleanProperty PROP_GC_COLLECTION_ENABLED = new FastProperty.BooleanProperty(
            "netflix.monitoring.gc_collection.enabled", true);

    /**
     * Milliseconds to wait for a single JMX attribute read in getAttributeValue before giving up
     * on it.
     */
    private static final FastProperty.IntProperty PROP_JMX_TIMEOUT = new FastProperty.IntProperty(
            "netflix.epic.plugin.jmx.timeout", 1000);

    /**
     * When false, the writer and channel are closed after every collection, so each run
     * reconnects.
     */
    private static final FastProperty.BooleanProperty PROP_KEEPALIVE = new FastProperty.BooleanProperty(
            "netflix.epic.plugin.keepalive.enabled", false);

    /**
     * Applied with find() to each "name_attribute" variable name; the default matches every name.
     */
    private static final FastProperty.StringProperty PROP_FILTER_PATTERN = new FastProperty.StringProperty(
            "netflix.epic.plugin.filter.pattern", "^.*$");

    /**
     * XORed with the match result: true collects only names that do not match the pattern.
     */
    private static final FastProperty.BooleanProperty PROP_FILTER_INVERT = new FastProperty.BooleanProperty(
            "netflix.epic.plugin.filter.invert", false);

    /**
     * Together with being in the cloud, this switches runs to an HTTP post and skips the TCP
     * connection.
     */
    private static final FastProperty.BooleanProperty PROP_V2_ENABLED = new FastProperty.BooleanProperty(
            "netflix.epic.plugin.v2.enabled", true);

    private static final FastProperty.StringProperty PROP_V2_URI = new FastProperty.StringProperty(
            "netflix.epic.plugin.v2.uri", "/REST/v1/update");

    /**
     * Tomcat attributes reported as DERIVE; attributes on neither list are ignored.
     */
    private final String[] MBEAN_TOMCAT_COUNTER_ATTRNAMES = { "requestCount",
            "errorCount", "bytesSent", "bytesReceived", "completedTaskCount" };

    /**
     * Tomcat attributes reported as GAUGE.
     */
    private final String[] MBEAN_TOMCAT_GAUGE_ATTRNAMES = { "maxThreads",
            "currentThreadsBusy", "currentThreadCount", "acceptorThreadCount",
            "backlog", "activeCount", "queueSize" };

    private final RestClient _restClient;

    /**
     * Set once in the static initializer and queried on every collection.
     */
    private static ObjectName MBEAN_QUERY_PATTERN;
    private static ObjectName[] MBEAN_GC_QUERY_PATTERNS;
    private static ObjectName[] MBEAN_TOMCAT_QUERY_PATTERNS;

    /**
     * Runs the periodic collection and also the timed attribute reads in getAttributeValue.
     */
    private NFScheduledExecutorPool _statsDumperPool = new NFScheduledExecutorPool(
            "Epic-Stats-Dumper-Pool", THREAD_POOL_SIZE);

    /**
     * Volatile so that logStat callers on other threads see a writer swap. logStat copies it into
     * a local once, so a concurrent close does not null it mid-call.
     */
    private volatile IStatWriter _writer;

    private final InstanceInfo _myInfo;
    private final int _period;
    /**
     * EC2 instance id when in Amazon, otherwise the host name up to its first dot.
     */
    private final String _node;
    private final boolean _isInCloud;

    private String _appName;

    private final Metric.Builder _gcBuilder;
    private final Metric.Builder _tomcatBuilder;

    /**
     * Set only outside the cloud; the default values "" and 0 leave connectToEpicAPI unable to
     * connect.
     */
    private String _epicapiHost;
    private int _epicapiPort;

    /**
     * Last proxy host chosen. getEpicAPIHost skips it when picking a same-zone host, so a
     * reconnect moves to another host in the zone; error messages also use it.
     */
    private volatile String _currentEpicAPIHost;
    private volatile SocketChannel _clientChannel;
    private volatile boolean _isAutoCollectionEnabled = PROP_AUTO_COLLECTION_ENABLED.get();

    /**
     * Starts as the shared immutable empty list, which registerCallback replaces; callers iterate
     * without locking.
     */
    private volatile List<IEpicPluginCallback> _callbacks = Collections.emptyList();

    private final DiscoveryClient discoveryClient;
    private final WriterFactory writerFactory;

    static {
        try {
            // Matches every bean in the monitored-resources domain; autoCollectStats reads these
            // beans.
            MBEAN_QUERY_PATTERN = new ObjectName(
                    "com.netflix.MonitoredResources:*");
            // Despite the name, this also covers the Memory, MemoryPool and OperatingSystem beans
            // as well as the garbage collectors.
            MBEAN_GC_QUERY_PATTERNS = new ObjectName[] {
                    new ObjectName("java.lang:type=GarbageCollector,*"),
                    new ObjectName("java.lang:type=Memory"),
                    new ObjectName("java.lang:type=MemoryPool,*"),
                    new ObjectName("java.lang:type=OperatingSystem") };
            MBEAN_TOMCAT_QUERY_PATTERNS = new ObjectName[] {
                    new ObjectName("Catalina:type=ThreadPool,*"),
                    new ObjectName("Catalina:type=GlobalRequestProcessor,*"),
                    new ObjectName("Catalina:type=Executor,*")
            };
        } catch (Exception e) {
            // A failure here is only logged, and the pattern fields stay null.
            s_logger.error(e);
        }
    }

    public WriterFactory getWriterFactory() {
        return writerFactory;
    }

    /**
     * The application name comes from the override property, then from the instance's app name,
     * then "unknown". The first collection runs one full period after construction.
     */
    EpicPlugin(WriterFactory writerFactory, InstanceInfo myInfo, DiscoveryClient discoveryClient) {
        this.writerFactory = writerFactory;
        this.discoveryClient = discoveryClient;
        try {
            NetflixConfiguration config = NetflixConfiguration
                    .getConfigInstance();

            /*
             * Override the app name, in case they want it something other than
             * the app name
             */
            _myInfo = myInfo;
            _appName = config.getString(PROP_PLUGIN_NAME_OVERRIDE);
            if (_appName == null) {
                _appName = _myInfo.getAppName();
            }
            if (_appName == null){
                _appName = "unknown";
            }

            if (_myInfo.getDataCenterInfo().getName() == DataCenterInfo.Name.Amazon) {
                _node = ((AmazonInfo) _myInfo.getDataCenterInfo())
                        .get(AmazonInfo.MetaDataKey.instanceId);
                _isInCloud = true;
            } else {
                // Example: a host name of "host7.dc.local" gives the node "host7"; a name with no
                // dot is used whole.
                int index = _myInfo.getHostName().indexOf('.');
                if (index >= 0) {
                    _node = _myInfo.getHostName().substring(0, index);
                } else {
                    _node = _myInfo.getHostName();
                }

                // An empty host makes connectToEpicAPI return false before connecting.
                _epicapiHost = config.getString(PROP_EPICAPI_HOST, "");
                _epicapiPort = config.getInt(PROP_EPICAPI_PORT, 0);
                _isInCloud = false;
            }
            // This client is used only for the v2 posts in StatLoggingThread.run.
            _restClient = RestClientFactory.registerRestClientUsingProperties("epicplugin");

            _gcBuilder = new Metric.Builder().setCategory(MetricCategory.GC).setNode(_node);
            _tomcatBuilder = new Metric.Builder().setCategory(MetricCategory.TOMCAT).setNode(_node);

            // With a fixed delay, the next run starts one period after the previous run ends, so
            // slow collections stretch the interval.
            _period = NetflixConfiguration.getConfigInstance().getInt(
                    PROP_SEND_PERIOD, DEFAULT_PERIOD_IN_SECS);
            _statsDumperPool.scheduleWithFixedDelay(new StatLoggingThread(this),
                    _period, _period, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Any configuration or discovery failure is wrapped, so construction fails as a whole.
            throw new RuntimeException(e);
        }

    }

    /**
     * Allows the disabling or enabling of automatic stats collection
     */
    public void setAutomaticStatsCollection(boolean enabled) {
        _isAutoCollectionEnabled = enabled;
    }

    /**
     * @param writer
     *            the writer to use for this instance of the plugin
     */
    void setStatWriter(IStatWriter writer) throws IOException {
        // The settings carrying the app name are written before any value; a later
        // connectToEpicAPI may replace this writer.
        _writer = writer;
        _writer.writeSettings(_appName);
    }

    public void logStat(String varName, DataSourceType type, long value) {
        // Boxes the value and reports it against this instance's node.
        logStat(varName, type, Long.valueOf(value));
    }

    public void logStat(String varName, DataSourceType type, double value) {
        logStat(varName, type, Double.valueOf(value));
    }

    private void logStat(String varName, DataSourceType type, Object value) {
        logStat(varName, type, _node, value);
    }

    /**
     * COUNTER is turned into DERIVE only on this path; Metrics passed straight to logStat(Metric)
     * keep their type. A value that is not a Number throws ClassCastException.
     */
    public void logStat(String varName, DataSourceType type, String node,
            Object value) {

        DataSourceType dsType = type;
        if (dsType == DataSourceType.COUNTER) {
            dsType = DataSourceType.DERIVE;
        }

        Metric stat = new Metric(MetricCategory.APPLICATION, varName, node,
                dsType, Metric.EMPTY, true, (Number) value);
        logStat(stat);
    }

    /**
     * Synchronized so that application threads and the collector thread do not interleave writes
     * on one writer. BOOLEAN and INFORMATIONAL metrics are dropped.
     */
    public synchronized void logStat(Metric stat) {
        if ((stat.type() == DataSourceType.BOOLEAN)
                || (stat.type() == DataSourceType.INFORMATIONAL)) {
            return;
        }

        // Without a writer the value is dropped. Write failures are only logged, and the value is lost.
        IStatWriter writer = _writer;
        if (writer == null) {
            return;
        }
        try {
            writer.writeValue(stat);
        } catch (IOException e) {
            s_logger.error(e);
        }
    }

    /**
     * Stops the periodic collection and sending of stats
     */
    public void shutdown() {
        // Stops the scheduled and submitted tasks first, then closes the writer and channel.
        _statsDumperPool.shutdown();
        ensureChannelIsClosed();
    }

    /**
     * Connects to epic and sets up the writer; returns whether a writer is available
     */
    private boolean connectToEpicAPI() {
        try {
            if (PROP_TEST_MODE_ENABLED.get()) {

                // Wrap the in memory writer in a quota writer for testing
                _writer = writerFactory.newQuotaWriter(_node, new MemoryStatWriter());
                _writer.writeSettings(_appName);
                return true;
            }
            // if in cloud and v2 enabled, we will use http post and don't need to stay connected.
            if (_isInCloud && PROP_V2_ENABLED.get()) {
                return true;
            }
            if (_clientChannel != null && _clientChannel.isConnected()) {
                return true;
            }

            // Closes any old writer and channel before opening a new one, so only one of each is
            // held.
            ensureChannelIsClosed();
            _clientChannel = SocketChannel.open();
            // Non-blocking mode makes connect return at once; finishConnect is then polled up to
            // ten times with one-second sleeps, about 10 s at most.
            _clientChannel.configureBlocking(false);

            _currentEpicAPIHost = getEpicAPIHost();
            if (_currentEpicAPIHost == null || _currentEpicAPIHost.equals("")) {
                return false;
            }

            int port = getEpicAPIPort();

            if (!_clientChannel.connect(new InetSocketAddress(
                    _currentEpicAPIHost, port))) {
                s_logger.info("Connecting to epic @: " + _currentEpicAPIHost
                        + ":" + port);
                for (int i = 0; i < 10 && !_clientChannel.finishConnect(); i++) {
                    s_logger.info("waiting...");
                    TimeUnit.SECONDS.sleep(1);
                }
                if (_clientChannel.finishConnect()) {
                    s_logger.info("Successfully established connection to epic");
                } else {
                    s_logger.warn("Unable to reach epic @ "
                            + _currentEpicAPIHost + ":" + port + ": -(");
                }
            }

            // The TCP writer is wrapped in a quota writer keyed by node, and the settings are sent
            // before any value.
            _writer = writerFactory.newQuotaWriter(_node, new TcpStatWriter(_clientChannel));
            _writer.writeSettings(_appName);

            return true;
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, counts one connect failure and reports
            // that no writer is available.
            Counter.increment(PREFIX + "connect failure");
            s_logger.error("Unable to reach epic @ " + _currentEpicAPIHost
                    + ":" + getEpicAPIPort() + ": -(", e);
            return false;
        }
    }

    /**
     * Synchronized so that two first registrations cannot each install a new list and lose a
     * callback.
     */
    public synchronized void registerCallback(IEpicPluginCallback callback) {
        // Collections.emptyList() is immutable, so the first registration swaps in a copy-on-write list.
        if (_callbacks.isEmpty()) {
            _callbacks = new CopyOnWriteArrayList<IEpicPluginCallback>();
        }
        _callbacks.add(callback);
    }

    /**
     * The result of connectToEpicAPI is ignored, so collection still runs; values are then dropped
     * in logStat if no writer exists. Throwable is caught so that a failure in one run is only
     * logged.
     */
    void collectAllStats() {
        try {
            if (PROP_IS_ENABLED.get()) {

                connectToEpicAPI();

                if (_isAutoCollectionEnabled) {
                    autoCollectStats();
                }

                if (PROP_GC_COLLECTION_ENABLED.get()) {
                    collectGCStats();
                }

                // Ask our callbacks to send any stats specific to them. We
                // do not ensure that the socket is connected
                for (IEpicPluginCallback callback : _callbacks) {
                    callback.sendStats();
                }

                if (!PROP_KEEPALIVE.get()) {
                    ensureChannelIsClosed();
                }
            }
        } catch (Throwable t) {
            s_logger.error(t);
        }
    }

    /**
     * A class that we use for logging stats
     */
    private final class StatLoggingThread implements Runnable {
        /**
         * The same instance the scheduler was built for; run posts it as the payload in v2 mode.
         */
        private EpicPlugin _plugin;

        public StatLoggingThread(EpicPlugin plugin) {
            _plugin = plugin;
        }

        /**
         * Periodically collects the stats, or posts them to the v2 proxy when
         * running in the cloud with v2 enabled.
         */
        @Override
        public void run() {
            try {
                // Order matters: disabled wins, test mode beats v2, and the TCP collection is the
                // fallback.
                if (!PROP_IS_ENABLED.get()) {
                    s_logger.debug("epic is not enabled, no metrics collected");
                } else if (PROP_TEST_MODE_ENABLED.get()) {
                    collectAllStats();
                } else if (_isInCloud && PROP_V2_ENABLED.get()) {
                    NFMultivaluedMap<String, String> header = new NFMultivaluedMap<>();
                    // Both headers are added only when the client's gzip filter is on, so the body
                    // and the response agree on encoding.
                    if (_restClient.isGZIPContentEncodingFilterEnabled()) {
                        header.add("Accept-Encoding", "gzip");
                        header.add("Content-Encoding", "gzip");
                    }
                    IClientResponse response = _restClient.post(URI.create(PROP_V2_URI.get()),
                            header, _plugin);
                    try {
                        if (!response.isSuccess()) {
                            s_logger.warn("failed to send to v2 proxy, http code "+ response.getStatus());
                        }
                    } finally {
                        // Released in finally so the response resources are freed even on a
                        // failure status.
                        response.releaseResources();
                    }
                } else {
                    collectAllStats();
                }
            } catch (Throwable t) {
                s_logger.error(t);
            }
        }
    }

    /**
     * All attributes of each matched bean are read in one getAttributes call. Composite values are
     * flattened through logCompositeValue, and plain values go to logGCStat.
     */
    private void collectGCStats() {
        Tracer tracer = new Tracer(PREFIX + "gcCollectStats");
        try {
            tracer.startTracer();

            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            for (ObjectName objectName : MBEAN_GC_QUERY_PATTERNS) {
                Set<ObjectName> monitoredNames = mbs.queryNames(objectName,
                        null);
                for (ObjectName monitoredName : monitoredNames) {
                    MBeanAttributeInfo[] attrs = mbs
                            .getMBeanInfo(monitoredName).getAttributes();
                    if (attrs != null) {
                        String[] attrStrings = new String[attrs.length];
                        for (int i = 0; i < attrStrings.length; i++) {
                            attrStrings[i] = attrs[i].getName();
                        }

                        AttributeList list = mbs.getAttributes(monitoredName,
                                attrStrings);
                        for (Attribute a : list.asList()) {
                            // Memory and OperatingSystem beans have no "name" key, so their names
                            // start with "_"; for example, "_HeapMemoryUsage" then becomes
                            // "_HeapMemoryUsage_used".
                            String varName = getVarName(monitoredName) + "_"
                                    + a.getName();
                            Object value = a.getValue();

                            if (value instanceof CompositeData) {
                                logCompositeValue((CompositeData) value,
                                        varName);
                            } else {
                                logGCStat(varName, value);
                            }
                        }
                    }
                }
            }
            // Stopped only when collection succeeds; on failure the tracer is left running and the
            // error is logged.
            tracer.stopAndLogTracer();
        } catch (Throwable e) {
            s_logger.error("Cannot collect GC stats : ", e);
        }

    }

    /**
     * Only Long, Integer and Double values are written; Float, Boolean, String and arrays are
     * dropped. Spaces are replaced in the written name, but the counter checks use the original
     * name. Example: "PS Scavenge_CollectionCount" is written as "PS_Scavenge_CollectionCount"
     * with type COUNTER, unchanged, because logStat(Metric) does not map it to DERIVE.
     */
    private void logGCStat(String varName, Object value) {
        if (varName == null || value == null) {
            return;
        }

        String varNameNew = varName.replaceAll(" ", "_");
        if (Long.class.isInstance(value) || Integer.class.isInstance(value)
                || Double.class.isInstance(value)) {
            DataSourceType dataSourceType = DataSourceType.GAUGE;
            if (isProcessCpuTime(varName) || isGCCollectionCount(varName) || isGCCollectionTime(varName))
              dataSourceType = DataSourceType.COUNTER;
            logStat(_gcBuilder.build(varNameNew, dataSourceType, (Number) value));
        }
    }

    /**
     * Substring test, so any name containing this text, in any position, is treated as a counter.
     */
    private boolean isProcessCpuTime(String varName) {
        return varName.contains("ProcessCpuTime");
    }

    private boolean isGCCollectionTime(String varName) {
        return varName.contains("CollectionTime");
    }

    private boolean isGCCollectionCount(String varName) {
        return varName.contains("CollectionCount");
    }

    /**
     * Recurses into nested composites, joining item names with "_"; leaves go through the same
     * type filter as plain GC attributes.
     */
    private void logCompositeValue(CompositeData compositeData, String varName) {

        CompositeType compositeType = compositeData.getCompositeType();
        Set<String> itemNames = compositeType.keySet();
        for (String item : itemNames) {

            Object value = compositeData.get(item);

            String varNameNew = varName + "_" + item;

            if (value instanceof CompositeData) {
                logCompositeValue((CompositeData) value, varNameNew);
            } else {
                logGCStat(varNameNew, value);
            }
        }

    }

    /**
     * Runs the read on the pool so that a hung bean cannot stall collection longer than the
     * timeout. Returns null on timeout, on error, or when the value is not a CompositeDataSupport.
     */
    private CompositeDataSupport getAttributeValue(final MBeanServer mbs,
            final ObjectName objectName, final String attrName) {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                try {
                    return mbs.getAttribute(objectName, attrName);
                } catch (Exception e) {
                    // Wraps checked JMX exceptions so they reach the caller through the future's
                    // ExecutionException.
                    throw Throwables.propagate(e);
                }
            }
        };
        Future<Object> future = _statsDumperPool.submit(task);
        Object value = null;
        try {
            Object v = future.get(PROP_JMX_TIMEOUT.get(), TimeUnit.MILLISECONDS);
            if (v instanceof CompositeDataSupport) {
                value = v;
            }
        } catch (Exception e) {
            s_logger.warn("failed to get value for " + attrName,  e);
            if (!future.isDone()) {
              // Cancelling with interruption stops a read that is still running after the timeout.
              future.cancel(true);
            }
        }
        return (CompositeDataSupport)value;
    }

    /**
     * Filters each application attribute by name and logs composite values that are read in time.
     * It then reports the ignored count and collects Tomcat stats. The finally block compares the
     * elapsed time with half the period.
     */
    private void autoCollectStats() {
        int numIgnored = 0;
        Tracer tracer = new Tracer(PREFIX + "autoCollectStats");
        try {
            tracer.startTracer();
            Pattern filter = Pattern.compile(PROP_FILTER_PATTERN.get());
            boolean invert = PROP_FILTER_INVERT.get();
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Set<ObjectName> monitoredNames = mbs.queryNames(
                    MBEAN_QUERY_PATTERN, null);
            for (ObjectName monitoredName : monitoredNames) {
                MBeanAttributeInfo[] attrs = mbs
                        .getMBeanInfo(monitoredName).getAttributes();
                if (attrs != null) {
                    for (MBeanAttributeInfo attrInfo : attrs) {
                        String attrName = attrInfo.getName();
                        String varName = getVarName(monitoredName) + "_" + attrName;

                        // Example: with invert false, a matching name is collected; with invert
                        // true, the same name is counted as ignored.
                        if (filter.matcher(varName).find() ^ invert) {
                            CompositeDataSupport compositeData = getAttributeValue(mbs, monitoredName, attrName);
                            if (compositeData != null) {
                                boolean keepInstance = true;
                                logCompositeData(varName, compositeData,
                                        keepInstance);
                            }
                        } else {
                            numIgnored++;
                        }
                    }
                }
            }
            // The ignored count covers all beans in this run and is written even when it is zero.
            Metric ignored = new Metric(MetricCategory.EPIC, NUM_IGNORED,
                    _node, DataSourceType.GAUGE, Metric.EMPTY, true, numIgnored);
            logStat(ignored);

            if (PROP_TOMCAT_COLLECTION_ENABLED.get()) {
                collectTomcatStats();
            }
        } catch (Exception e) {
            s_logger.error("autoCollectStats failed", e);

            // Closing and nulling the channel makes the next connectToEpicAPI find no connected
            // channel and build a new channel and writer.
            if (_clientChannel != null && _clientChannel.isConnected()) {
                try {
                    _clientChannel.close();
                } catch (IOException io) {

                }

                _clientChannel = null;
            }
        } finally {
            long collectTime = tracer.stopAndLogTracer();
            long periodMillis = _period * 1000;
            // With a 60 s period, a collection taking more than 30000 ms is logged at warn level
            // instead of debug.
            if (collectTime > _period * 1000 / 2) {
                s_logger.warnf(
                        "autoCollectStats time exceeded half the period, duration = %d ms, period = %d ms",
                        collectTime, periodMillis);
            } else {
                s_logger.debugf(
                        "autoCollectStats time, duration = %d ms, period = %d ms",
                        collectTime, periodMillis);
            }
        }
    }

    private void collectTomcatStats() throws InstanceNotFoundException,
            IntrospectionException, ReflectionException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        for (ObjectName objectName : MBEAN_TOMCAT_QUERY_PATTERNS) {
            Set<ObjectName> monitoredNames = mbs.queryNames(objectName, null);
            if (monitoredNames == null || monitoredNames.isEmpty()) {
                // This is possible, only exception thrown is for a bad syntax
                // to the query
                return;
            }

            for (ObjectName monitoredName : monitoredNames) {
                MBeanAttributeInfo[] attrs = mbs
                        .getMBeanInfo(monitoredName).getAttributes();
                if (attrs != null) {

                    String[] attrStrings = new String[attrs.length];
                    for (int i = 0; i < attrStrings.length; i++) {
                        attrStrings[i] = attrs[i].getName();
                    }

                    AttributeList list = mbs.getAttributes(monitoredName,
                            attrStrings);
                    logTomcatStat(monitoredName, list);
                }
            }
        }
    }

    /**
     * Names take the form "tomcat-<name>_<attribute>"; for example, thread pool "http-8080" with
     * currentThreadsBusy 12 gives "tomcat-http-8080_currentThreadsBusy" = 12 as GAUGE. Negative
     * values are not written, and a non-Number value on either list throws ClassCastException.
     */
    private void logTomcatStat(ObjectName monitoredName, AttributeList list) {
        for (Attribute a : list.asList()) {

            String varName = "tomcat-" + getVarName(monitoredName) + "_" + a.getName();

            for (String guageDS : MBEAN_TOMCAT_GAUGE_ATTRNAMES) {
                if (guageDS.equals(a.getName())) {
                    Number value = (Number) a.getValue();
                    if (value.doubleValue() >= 0) {
                        logStat(_tomcatBuilder.build(varName, DataSourceType.GAUGE, value));
                    }
                    break;
                }
            }

            for (String counterDS : MBEAN_TOMCAT_COUNTER_ATTRNAMES) {
                if (counterDS.equals(a.getName())) {
                    Number value = (Number) a.getValue();
                    if (value.doubleValue() >= 0) {
                        logStat(_tomcatBuilder.build(varName, DataSourceType.DERIVE, value));
                    }
                    break;
                }
            }
        }
    }

    /**
     * An unknown Type name makes valueOf throw, which ends the whole autoCollectStats pass in its
     * catch. Double and float GAUGE values keep their fraction; everything else is parsed as a
     * long. For example, a COUNTER with CurrentValue 3.5 fails the long parse, becomes -1 and is
     * dropped.
     */
    private void logCompositeData(String varName,
            CompositeDataSupport compositeData, boolean keepInstance) {
        DataSourceType type = DataSourceType.valueOf(compositeData.get(STR_TYPE)
                .toString());
        OpenType<?> openType = compositeData.getCompositeType().getType(
                STR_CURRENT_VALUE);

        if (type == DataSourceType.GAUGE
                && openType != null
                && (SimpleType.DOUBLE.getTypeName().equals(
                        openType.getTypeName()) || SimpleType.FLOAT.getTypeName()
                        .equals(openType.getTypeName()))) {
            double currentValue = getDouble(compositeData
                    .get(STR_CURRENT_VALUE));

            if (currentValue >= 0) {
                logStat(new Metric(MetricCategory.APPLICATION, varName, _node,
                        type, Metric.EMPTY, keepInstance, currentValue));
            }
        } else {
            long currentValue = getLong(compositeData.get(STR_CURRENT_VALUE));

            if (currentValue >= 0) {
                logStat(new Metric(MetricCategory.APPLICATION, varName, _node,
                        type, Metric.EMPTY, keepInstance, currentValue));
            }
        }
    }

    /**
     * Example: name=Cache and instance=users give "Cache_users"; a bean with no "name" key gives
     * "".
     */
    private String getVarName(ObjectName monitoredName) {
        String name = monitoredName.getKeyProperty("name");
        String instance = monitoredName.getKeyProperty("instance");
        if (name != null && instance != null) {
            return name + "_" + instance;
        } else if (name != null) {
            return name;
        } else
            return "";
    }

    /**
     * Returns the first UP proxy host in this instance's zone that differs from the current host.
     * Failing that, it returns the last UP host seen in any zone, which may be the current host.
     * It returns null when discovery has no such application or no UP instance. A non-Amazon
     * instance is placed in "us-east-1a".
     */
    private String getEpicAPIHost() {
        if (!_isInCloud) {
            return _epicapiHost;
        }

        Application epicProxyApp = discoveryClient.getApplication(EPIC_APP);
        if (epicProxyApp == null) {
            return null;
        }

        String myZone = "us-east-1a";
        if (_myInfo.getDataCenterInfo().getName() == DataCenterInfo.Name.Amazon) {
            myZone = ((AmazonInfo) _myInfo.getDataCenterInfo())
                    .get(AmazonInfo.MetaDataKey.availabilityZone);
        }

        String backupHost = null;
        for (InstanceInfo info : epicProxyApp.getInstances()) {
            if (info.getStatus() != InstanceInfo.InstanceStatus.UP) {
                continue;
            }

            String zone = "us-east-1a";
            if (info.getDataCenterInfo().getName() == DataCenterInfo.Name.Amazon) {
                zone = ((AmazonInfo) info.getDataCenterInfo())
                        .get(AmazonInfo.MetaDataKey.availabilityZone);
            }

            if (zone.equals(myZone) && !info.getHostName().equals(_currentEpicAPIHost)) {
                return info.getHostName();
            }

            backupHost = info.getHostName();
        }
        return backupHost;
    }

    /**
     * The cloud always uses the fixed port; elsewhere the configured port applies, 0 when unset.
     */
    private int getEpicAPIPort() {
        if (_isInCloud) {
            return DEFAULT_PORT;
        } else {
            return _epicapiPort;
        }
    }

    String getNode() {
        return _node;
    }

    /**
     * Null or unparseable input yields -1, which callers treat as "skip", since they only log
     * values >= 0.
     */
    private static long getLong(Object input) {
        try {
            return Long.parseLong(input.toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same -1 sentinel as getLong, so a genuine negative gauge is dropped along with parse
     * failures.
     */
    private static double getDouble(Object input) {
        try {
            return Double.parseDouble(input.toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The writer is closed before the channel. An IOException is logged and leaves the later steps
     * undone, so a failing writer close also leaves the channel open and both fields set.
     */
    private synchronized void ensureChannelIsClosed() {
        try {
            if (_writer != null) {
                _writer.close();
                _writer = null;
            }
            if (_clientChannel != null) {
                _clientChannel.close();
                _clientChannel = null;
            }
        } catch (IOException e) {
            s_logger.error(e);
        }
    }
}
