/*
 * Pushes numeric stats as newline-terminated text lines over a non-blocking TCP channel to a proxy
 * host found through discovery. One scheduled task runs each period. It reconnects and logs in if
 * the channel is down, optionally reads composite attributes of platform MBeans in the
 * com.netflix.MonitoredResources domain and sends them through logStat, then runs the registered
 * callbacks. logStat sends a register line the first time a name appears on the current
 * connection, and an object line on every call. Each reconnect replaces the set of registered
 * names.
 */
package com.netflix.monitoring.plugins;

import com.netflix.appinfo.AmazonInfo;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.shared.Application;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.monitoring.DataSourceType;
import com.netflix.platform.components.ComponentException;
import com.netflix.util.concurrent.NFScheduledExecutorPool;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

/**
 * Simple client to send stats to an epic proxy process.
 */
@Deprecated
public class EpicClient {
    private static final ILog s_logger = LogManager.getLogger(EpicClient.class);

    private static final String EPIC_APP = "EPICPROXY";
    private static final String LOGIN_FMT_MSG = "login %s %s\n";
    private static final String REGISTER_FMT_MSG = "Register varName=%s; type=%s; step=%s\n";
    /**
     * The %ts conversion formats the Date as seconds since the epoch, so interval carries the
     * sample time in whole seconds.
     */
    private static final String OBJECT_FMT_MSG = "Object varName=%s; node=%s; interval=%ts; value=%s\n";
    /**
     * A single worker thread runs every scheduled collection.
     */
    private static final int THREAD_POOL_SIZE = 1;
    private static final int DEFAULT_PERIOD_IN_SECS = 60;
    private static final int DEFAULT_PORT = 7001;
    private static final String PREFIX = "EpicClient: ";

    public static final String PROP_SEND_PERIOD = "netflix.epic.period";
    public static final String PROP_PORT = "netflix.epic.port";
    public static final String PROP_MAX_BUFFER_SIZE = "netflix.epic.maxBufferSize";
    public static final String PROP_PLUGIN_NAME_OVERRIDE = "netflix.epic.plugin.name";
    public static final String PROP_PLUGIN_PASSWORD = "netflix.epic.plugin.password";

    /**
     * Stays null if the pattern fails to parse; the failure is only logged.
     */
    private static ObjectName MBEAN_QUERY_PATTERN;

    static {
        try {
            MBEAN_QUERY_PATTERN = new ObjectName("com.netflix.MonitoredResources:*");
        } catch (Exception e) {
            s_logger.error(e);
        }

    }

    private NFScheduledExecutorPool _statsDumperPool = new NFScheduledExecutorPool("Epic-Stats-Dumper-Pool", THREAD_POOL_SIZE);
    private final InstanceInfo _myInfo;
    private final int _port;
    private final int _period;
    private final String _pluginPassword;
    private final String _node;
    private String _appName;
    private volatile String _currentEpicProxyHost;
    private volatile SocketChannel _clientChannel;
    private volatile boolean _isAutoCollectionEnabled = true;
    /**
     * The map is replaced on reconnect rather than cleared. The volatile field makes the new map
     * visible to threads calling logStat.
     */
    private volatile Map<String, Boolean> _registeredVarNames = new ConcurrentHashMap<String, Boolean>();
    /**
     * Starts as the immutable shared empty list. registerCallback swaps in a mutable list on first
     * use, and both registration and the copy taken by the scheduled task hold this object's
     * monitor.
     */
    private List<IEpicClientCallback> _callbacks = Collections.emptyList();

    /**
     * Reads the port (default 7001), the password, an optional name override and the send period
     * (default 60 seconds). A missing password raises ComponentException, and any failure is
     * rethrown wrapped in RuntimeException. The first run starts one period after construction,
     * and each later run starts one period after the previous run ends.
     */
    EpicClient(InstanceInfo myInfo) {
        try {
            _port = NetflixConfiguration.getConfigInstance().getInt(PROP_PORT, DEFAULT_PORT);
            _pluginPassword = NetflixConfiguration.getConfigInstance().getString(PROP_PLUGIN_PASSWORD);
            if (_pluginPassword == null) {
                throw new ComponentException(PROP_PLUGIN_PASSWORD + " property needs to be set!");
            }
            
            _myInfo = myInfo;
            _appName = NetflixConfiguration.getConfigInstance().getString(PROP_PLUGIN_NAME_OVERRIDE);
            if (_appName == null) {
                _appName = _myInfo.getAppName();
            }
            // The node label is the instance id on Amazon and the host name elsewhere.
            if (_myInfo.getDataCenterInfo().getName() == DataCenterInfo.Name.Amazon) {
                _node = ((AmazonInfo) _myInfo.getDataCenterInfo()).get(AmazonInfo.MetaDataKey.instanceId);
            } else {
                _node = _myInfo.getHostName();
            }
            _period = NetflixConfiguration.getConfigInstance().getInt(PROP_SEND_PERIOD, DEFAULT_PERIOD_IN_SECS);

            // start polling thread
            _statsDumperPool.scheduleWithFixedDelay(new StatLoggingThread(), _period, _period, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setAutomaticStatsCollection(boolean b) {
        _isAutoCollectionEnabled = b;
    }

    /**
     * Boolean and informational types are dropped. Example with the default 60-second period:
     * logStat("reqs", COUNTER, 42) first sends "Register varName=reqs; type=DERIVE; step=60", then
     * an Object line with value=42. Later calls send only the Object line until a reconnect clears
     * the names. While the channel is down nothing is sent, but the name is still marked as
     * registered.
     */
    public void logStat(String varName, DataSourceType type, long value) {
        if (type == DataSourceType.BOOLEAN || type == DataSourceType.INFORMATIONAL) {
            // TODO: figure out what to do for booleans
            return;
        }

        DataSourceType dataType = type;
        if (dataType == DataSourceType.COUNTER) {
            dataType = DataSourceType.DERIVE;
        }

        // register if necessary
        if (_registeredVarNames.get(varName) == null) {
            sendToProxy(String.format(REGISTER_FMT_MSG, varName, dataType, _period).getBytes());
            _registeredVarNames.put(varName, Boolean.TRUE);
        }

        // send record
        sendToProxy(String.format(OBJECT_FMT_MSG, varName, _node, new Date(), Long.valueOf(value)).getBytes());
    }

    /**
     * Stops future runs before closing the channel; the channel field itself is not cleared.
     */
    public void shutdown() {
        _statsDumperPool.shutdown();
        ensureChannelIsClosed();
    }

    /**
     * Returns true at once if the channel is already connected. Otherwise it closes the old
     * channel, opens a non-blocking one, chooses a host and clears the registered names, returning
     * false when no host is found. Any exception is counted, logged and turned into false.
     */
    private boolean connectToEpicProxy() {
        try {
            if (_clientChannel != null && _clientChannel.isConnected()) {
                // connection is OK so bail
                return true;
            }
            ensureChannelIsClosed();
            _clientChannel = SocketChannel.open();
            _clientChannel.configureBlocking(false);

            // reset current epic machine
            _currentEpicProxyHost = getProxyHost();
            // reset registry
            _registeredVarNames = new ConcurrentHashMap<String, Boolean>();

            if (_currentEpicProxyHost == null) {
                return false;
            }
            // A non-blocking connect returns true only if the connection completes immediately.
            // Otherwise it is pending, and finishConnect is polled up to ten times one second
            // apart, then checked once more.
            if (!_clientChannel.connect(new InetSocketAddress(_currentEpicProxyHost, _port))) {
                s_logger.info("Connecting to epic @: " + _currentEpicProxyHost + ":" + _port);

                // try for 10 secs
                for (int counter = 0; counter < 10; counter++) {
                    if (_clientChannel.finishConnect()) {
                        break;
                    }
                    s_logger.info("waiting...");

                    Thread.sleep(1000);
                }

                if (_clientChannel.finishConnect()) {
                    s_logger.info("Successfully established connection to epic");
                } else {
                    s_logger.warn("Unable to reach epic :-(");
                }
            }
            // send login
            sendToProxy(String.format(LOGIN_FMT_MSG, _appName, _pluginPassword).getBytes());

            // Reached whether or not the connect finished. The login above goes out only if it
            // did, because sendToProxy skips an unconnected channel.
            return true;
        } catch (Exception e) {
            Counter.increment(PREFIX + "connect failure");
            s_logger.error(e);
            return false;
        }
    }

    public synchronized void registerCallback(IEpicClientCallback c) {
        if (_callbacks.isEmpty()) {
            _callbacks = new ArrayList<IEpicClientCallback>();
        }
        _callbacks.add(c);
    }

    /**
     * Returns false without sending when there is no connected channel. A non-blocking write may
     * take only part of the buffer, so the loop keeps writing until the buffer is drained. On a
     * write failure the channel is closed and nulled, so the next scheduled run opens a new one.
     * The bytes use the platform default charset.
     */
    private boolean sendToProxy(byte[] data) {
        if (_clientChannel == null || !_clientChannel.isConnected()) {
            return false;
        }

        ByteBuffer writeBuf = ByteBuffer.wrap(data);
        final Tracer tracer = new Tracer(PREFIX + "sendToProxy");
        try {
            tracer.startTracer();
            // loop until all data is sent
            while (writeBuf.hasRemaining()) {
                _clientChannel.write(writeBuf);
            }
            return true;
        } catch (Exception e) {
            Counter.increment(PREFIX + "sending datapoint failed");
            s_logger.error(e);
            ensureChannelIsClosed();
            _clientChannel = null;
            return false;
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Catches every Throwable, so a failure in any step or callback is only logged and the rest of
     * that run is skipped.
     */
    class StatLoggingThread implements Runnable {
        @Override
        public void run() {
            try {
                connectToEpicProxy();
                if (_isAutoCollectionEnabled) {
                    autoCollectStats();
                }
                List<IEpicClientCallback> callbacks;
                // Callbacks are copied under the lock so they run without holding it; a callback
                // registered during a run is called from the next run.
                synchronized (EpicClient.this) {
                    callbacks = new ArrayList<IEpicClientCallback>(_callbacks);
                }
                for (IEpicClientCallback callback : callbacks) {
                    callback.sendStats();
                }
            } catch (Throwable t) {
                s_logger.error(t);
            }
        }
    }

    /**
     * For each MBean matching the pattern, reads all its attributes and sends only values of type
     * CompositeDataSupport, using their CurrentValue and Type items. Example: MBean
     * ...:name=Cache,instance=A with attribute Hits gives the name Cache_A_Hits. A CurrentValue
     * that is negative or not an int is skipped. A Type that matches no DataSourceType constant
     * makes valueOf throw, which ends the whole pass and closes the channel.
     */
    private void autoCollectStats() {
        final Tracer tracer = new Tracer(PREFIX + "autoCollectStats");
        try {
            tracer.startTracer();
            
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Set<ObjectName> monitoredNames = mbs.queryNames(MBEAN_QUERY_PATTERN, null);
            for (ObjectName monitoredName : monitoredNames) {

                MBeanAttributeInfo[] attrs = mbs.getMBeanInfo(monitoredName).getAttributes();
                if (attrs == null) {
                    continue;
                }

                String[] attrStrings = new String[attrs.length];
                for (int i = 0; i < attrStrings.length; i++) {
                    attrStrings[i] = attrs[i].getName();
                }
                AttributeList list = mbs.getAttributes(monitoredName, attrStrings);

                for (Attribute a : list.asList()) {
                    String varName = getVarName(monitoredName) + "_" + a.getName();
                    if (a.getValue() instanceof CompositeDataSupport) {
                        CompositeDataSupport d = (CompositeDataSupport) a.getValue();

                        // get value
                        int currentValue = getInt(d.get("CurrentValue"));
                        if (currentValue < 0) {
                            continue;
                        }
                        logStat(varName, DataSourceType.valueOf(d.get("Type").toString()), currentValue);
                    }
                }

            }
        } catch (Exception e) {
            s_logger.error(e);
            // close connection if necessary
            if (_clientChannel != null && _clientChannel.isConnected()) {
                try {
                    _clientChannel.close();
                } catch (IOException io) {
                    // nothing to do
                }
                _clientChannel = null;
            }
        } finally {
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Returns name_instance when both key properties exist and name alone when only name exists.
     * Otherwise it returns an empty string, so the stat name starts with an underscore.
     */
    private String getVarName(ObjectName monitoredName) {
        String name = monitoredName.getKeyProperty("name");
        String instance = monitoredName.getKeyProperty("instance");
        if (name != null && instance != null) {
            return name + "_" + instance;
        } else if (name != null) {
            return name;
        }  
        return "";
    }

    /**
     * Called before the new host is stored, so _currentEpicProxyHost still holds the previous
     * host. The first UP instance in this zone with a different host wins; otherwise the last UP
     * instance seen is returned, or null if none is UP or the application is unknown. Instances
     * outside Amazon, including this one, count as zone us-east-1a. Example: current h1, with h1
     * and h2 UP in this zone, gives h2; with only h1 UP, it gives h1.
     */
    private String getProxyHost() {
        Application epicProxyApp = DiscoveryManager.getInstance().getLookupService().getApplication(EPIC_APP);
        if (epicProxyApp == null) {
            return null;
        }
        String myZone = "us-east-1a";
        if (_myInfo.getDataCenterInfo().getName() == DataCenterInfo.Name.Amazon) {
            myZone = ((AmazonInfo) _myInfo.getDataCenterInfo()).get(AmazonInfo.MetaDataKey.availabilityZone);
        }
        String backupHost = null;
        for (InstanceInfo info : epicProxyApp.getInstances()) {
            if (info.getStatus() != InstanceInfo.InstanceStatus.UP) {
                continue;
            }
            String zone = "us-east-1a";
            if (info.getDataCenterInfo().getName() == DataCenterInfo.Name.Amazon) {
                zone = ((AmazonInfo) info.getDataCenterInfo()).get(AmazonInfo.MetaDataKey.availabilityZone);
            }

            // if in my zone and not the current host, then return else save the
            // last UP instance as backup
            if (zone.equals(myZone) && !info.getHostName().equals(_currentEpicProxyHost)) {
                return info.getHostName();
            } else {
                backupHost = info.getHostName();
            }
        }
        return backupHost;
    }

    /**
     * Returns -1 for null, non-numeric or out-of-range input, such as "3.5" or a value above
     * Integer.MAX_VALUE; callers skip negative results.
     */
    private static int getInt(Object input) {
        try {
            return Integer.parseInt(input.toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Does not null the field, and close errors are only logged.
     */
    private void ensureChannelIsClosed() {
        try {
            if (_clientChannel != null) {
                _clientChannel.close();
            }
        } catch (IOException e) {
            s_logger.error(e);
        }
    }
}
