/*
 * Holds the JMS connection and destination for one configured logical endpoint, set up as topic or
 * point-to-point consumer or as queue producer depending on the constructor, with settings read
 * from NFMessagingPreferences during construction. Connection setup runs getConnection,
 * createConnection, createFactory, then ESBFactory, which picks a SAF, SSL or plain naming
 * context. getDestination looks the destination up through that same factory, so a connection must
 * have been obtained first. In multiplexed mode the connection and destination are cached under
 * the handle's lock until discardConnection or closeConnection, otherwise each call creates a new
 * one. Asynchronous calls run on a per-handle pool bounded by networkTimeout, closeFactory shuts
 * that pool down, and JMS server status changes update the monitor status.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.sysutil.Throttler;
import com.netflix.util.concurrent.NFExecutorPool;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.jms.common.JMSConstants;
import weblogic.jms.extensions.WLConnection;

/**
 * INTERNAL: EsbHandle used to access a ESB source (factory) / topic combo
 */
public class ESBHandle implements JMSHeartBeatManager.JMSServerStatusChangeListener {
    private static final ILog LOGGER = LogManager.getLogger(ESBHandle.class); 
//Batch Q message size
    private static final int DEFAULT_BATCH_SIZE = 15;

    /**
     * Assigned only by createFactory, which each new connection triggers; null before the first
     * connection and again after closeFactory.
     */
    protected ESBFactory factory = null;
    /**
     * Cached lookup result shared by callers in multiplexed mode; cleared by discardConnection.
     */
    private Destination destination = null;
    //Connection used for ESBHandler
    protected Connection connection = null;
    /**
     * When true, one connection and destination are shared by all callers; when false, each
     * getConnection creates a new connection.
     */
    protected boolean isMultiplexed = true;
    protected long waitTimeToMarkConnBroken, reconnectTimeInterval;
    protected String errorQueueName;
    String name, className;
    String destinationName = null, componentName = null;
    String logicalName = null;
    MonitorData monitorData = null;
    Throttler throttler = null;
    NFMessagingPreferences preferences = null;
    /**
     * Defaults to PERSISTENT; the P2P constructor overrides it only with NONPERSISTENT, and the
     * queue constructor takes it from preferences.
     */
    String deliveryMode = "PERSISTENT";
    boolean isSecure = false;
    /**
     * batchSize stays 1 unless a constructor sets it; the queue constructor's preference default
     * is 15.
     */
    int batchSize = 1, batchFillWaitTime = 1;
    /**
     * safSupported and fosSupported come from SAFManager for the destination and steer
     * notifyChange; safEnabled selects the SAF context in createFactory and is set only by the
     * queue constructor.
     */
    private boolean safSupported, fosSupported, safEnabled;
    /**
     * Name of the JMS connection factory in JNDI, also used as the key when closeFactory removes
     * the factory.
     */
    private String connectionFactory;
    private int componentType;
    //JNDI Url and naming factory
    private String jndiUrl, jndiNamingFactory;
    //Message selector
    private String messageSelector;

    //JMS username and password
    private String username, password;
    
    /**
     * Per-handle pool that runs asynchronous connection and destination creation; built in
     * initialize and shut down in closeFactory.
     */
    private ExecutorService asyncESBService = null;
    
    /**
     * Milliseconds to wait for asynchronous creation; initialize replaces this default with the
     * netflix.messaging.networkTimeoutInMillis preference.
     */
    private int networkTimeout = 5000;
    //----ESBHandle's constructors----

    //ESBHandle<Topic, Multiplexed>
    ESBHandle(String componentName, String name,
              boolean isMultiplexed, MonitorData monitorData,
                 Throttler throttler, String destinationName,
                 long waitTimeToMarkConnBroken, long reconnectTimeInterval,
                 boolean isSecure, String className,
                 String errorQueueName, int batchSize,
                 int batchFillWaitTime, NFMessagingPreferences preferences, String logicalName) {
        this.name = name;
        this.monitorData = monitorData;
        this.throttler = throttler;
        this.destinationName = destinationName;
        this.isMultiplexed = isMultiplexed;
        this.waitTimeToMarkConnBroken = waitTimeToMarkConnBroken;
        this.reconnectTimeInterval = reconnectTimeInterval;
        this.isSecure = isSecure;
        this.className = className;
        this.errorQueueName = errorQueueName;
        this.batchSize = batchSize;
        this.batchFillWaitTime = batchFillWaitTime;
        this.preferences = preferences;
        this.componentName = componentName;
        this.logicalName = logicalName;
        // The component type is fixed to consumer, so connection factory, JNDI settings and SSL
        // options use consumer preferences; only this constructor reads a message selector.
        this.componentType = NFMessagingPreferences.CMPNT_TYPE_CONSUMER;
        this.connectionFactory = NFMessagingPreferences.getConnectionFactory(logicalName, this.componentType);
        this.messageSelector = NFMessagingPreferences.getMessageSelector(name);
        initialize();
    }

    //ESBHandle<P2P, Multiplexed>
    ESBHandle(String componentName, String name,
              boolean isMultiplexed, MonitorData monitorData,
                 String deliveryMode, String destinationName,
                 long waitTimeToMarkConnBroken, long reconnectTimeInterval,
                 boolean isSecure, NFMessagingPreferences preferences, String logicalName) {
        this.name = name;
        this.monitorData = monitorData;
        this.isMultiplexed = isMultiplexed;
        // Any other value, including null, keeps the PERSISTENT default; the value is stored as
        // the caller spelled it, e.g. "nonPersistent".
        if (deliveryMode != null && deliveryMode.equalsIgnoreCase("NONPERSISTENT")) {
            this.deliveryMode = deliveryMode;
        }
        this.destinationName = destinationName;
        this.waitTimeToMarkConnBroken = waitTimeToMarkConnBroken;
        this.reconnectTimeInterval = reconnectTimeInterval;
        this.isSecure = isSecure;
        this.preferences = preferences;
        this.componentName = componentName;
        this.logicalName = logicalName;
        // Typed as consumer like the topic constructor, but no throttler, class name, error queue,
        // batch settings or selector are set, so those keep their defaults.
        this.componentType = NFMessagingPreferences.CMPNT_TYPE_CONSUMER;
        this.connectionFactory = NFMessagingPreferences.getConnectionFactory(logicalName, this.componentType);
        initialize();
    }

    //ESBHandle<Queue>
    public ESBHandle(String componentName, String name, String logicalName, boolean saf) {
        this.name = name;
        this.componentName = componentName;
        this.logicalName = logicalName;
        // Everything in this constructor comes from preferences keyed by the logical name, with
        // producer as the component type.
        this.monitorData = NFMessagingPreferences.getMonitorData(logicalName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
        this.destinationName = NFMessagingPreferences.getDestinationName(logicalName);

        // SAF takes precedence: a destination enabled for both is marked SAF-supported only, and
        // fosSupported stays false.
        if (SAFManager.isSAFEnabled(this.destinationName)) {
            this.safSupported = true;
        } else if (SAFManager.isFOSEnabled(this.destinationName)) {
            this.fosSupported = true;
        }
        this.deliveryMode = NFMessagingPreferences.getDeliveryMode(logicalName);
        this.connectionFactory = NFMessagingPreferences.getConnectionFactory(logicalName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
        this.isSecure = NFMessagingPreferences.isSecure(logicalName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER);
        // The caller's flag, not safSupported, decides whether createFactory uses the SAF context.
        this.safEnabled = saf;
        // When no preference exists, batch size falls back to 15 and the two intervals to the
        // connection checker's defaults.
        this.batchSize = NFMessagingPreferences.getIntProperty("batchSize",
                                         NFMessagingPreferences.CMPNT_TYPE_PRODUCER, logicalName, ESBHandle.DEFAULT_BATCH_SIZE);
        this.waitTimeToMarkConnBroken = NFMessagingPreferences.getLongProperty("waitTimeToMarkConnBroken",
                                                         NFMessagingPreferences.CMPNT_TYPE_PRODUCER, logicalName,
                                                         NFConnectionChecker.WAIT_TIME_TO_MARK_CONN_BROKEN);
        this.reconnectTimeInterval = NFMessagingPreferences.getLongProperty("reconnectTimeInterval",NFMessagingPreferences.CMPNT_TYPE_PRODUCER, logicalName
                                                              ,NFConnectionChecker.RECONNECT_TIME_INTVL);
      
        this.isMultiplexed = NFMessagingPreferences.getMultiplexed(logicalName);
        this.componentType = NFMessagingPreferences.CMPNT_TYPE_PRODUCER;
        initialize();
    }

    /**
     * Called last by every constructor, after logicalName and componentType are set, since the
     * lookups here depend on them.
     */
    private void initialize() {
       
        //Resolve the JNDI url and naming factory unless already set
        if (jndiUrl == null) {
           // An already set value is kept; otherwise it is resolved for this logical name and
           // component type.
           jndiUrl = NFMessagingPreferences.getJNDIUrl(logicalName, componentType);
        }
       
        if (jndiNamingFactory == null) {
           jndiNamingFactory = NFMessagingPreferences.getJNDINamingFactory(logicalName, componentType);
        }
       
        //Username password
        username = NFMessagingPreferences.getProperty("username", NFMessagingPreferences.CMPNT_TYPE_PRODUCER, logicalName, null, false);
        // Credentials are read with the producer component type even for consumer handles, and
        // stay null when unset, in which case createFactory adds no principal or credentials.
        password = NFMessagingPreferences.getProperty("password", NFMessagingPreferences.CMPNT_TYPE_PRODUCER, logicalName, null, false);
        // The pool is named after the destination and takes a SynchronousQueue, which stores no
        // tasks, so each submission must be handed straight to a thread.
        asyncESBService = new NFExecutorPool("ESBHandle-" + destinationName, 0, 5,900L, TimeUnit.SECONDS,
                                            new SynchronousQueue<Runnable>());
         //Timeout for the asynchronous creation of connections and destinations
         this.networkTimeout = NFMessagingPreferences.getIntProperty("netflix.messaging.networkTimeoutInMillis");
       
    }

    public boolean isThrottled() {
        // Without a throttler the handle is never reported as throttled.
        if (throttler == null) {
            return false;
        }
        NFMessagingPreferences preferences = this.preferences;
        int defaultSpeed = NFMessagingPreferences.getIntProperty("netflix.messaging.defaultSpeed", NFMessagingPreferences.DEFAULT_SPEED);
        // Throttled means the throttler's default rate differs from the configured default speed,
        // e.g. configured 100 and throttler 50 gives true, while equal values give false.
        if (defaultSpeed != throttler.getDefaultMessagesPerSecond()) {
            return true;
        } else {
            return false;
        }
    }


    //------------API methods --------------------
    public long getWaitTimeToMarkConnBroken() {
        return this.waitTimeToMarkConnBroken;
    }

    public long getReconnectTimeInterval() {
        return this.reconnectTimeInterval;
    }

    public Connection getConnection(boolean asynchronous) {
        // Every failure, including a checked JMS or naming error, leaves as RuntimeException.
        try {

            if (this.isMultiplexed) {

                //Check if the connection is already existing
                //If a new connection needs to be used call
                //discardConnection to dispose the connection
                synchronized(this) {

                    // Locking on the handle means only the first caller creates and starts the
                    // connection; later callers get the same one until it is discarded or closed.
                    if(this.connection == null) {
                        LOGGER.info("Creating multiplexed connection for " + this.destinationName);
                        connection = createConnection(asynchronous);
                        connection.start();
                    }

                }
                return this.connection;
            }
            // Non-multiplexed: each call creates and starts a new connection and overwrites the
            // field, so only the latest one is held here.
            this.connection = createConnection(asynchronous);
             connection.start();
            return this.connection;
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            // This runs even when creation failed, so a connection kept from an earlier call still
            // gets the reconnect policy. SAF-enabled handles, and brokers whose connections have
            // no reconnect policy, are left as they are.
            if (!this.safEnabled && this.connection instanceof WLConnection) {
                WLConnection wlConn = (WLConnection) this.connection;
                wlConn.setReconnectPolicy(JMSConstants.RECONNECT_POLICY_ALL);
            }
        }
    }

    //Get the destination. If the handle is multiplexed, then reuse the same destination
   
    public Destination getDestination(boolean asynchronous) {
        // Synchronous mode looks the destination up on the calling thread with no timeout.
        if (!asynchronous) {
           return (Destination) createDestination();
        }
        
        // The lookup runs on the handle's pool so the caller waits at most networkTimeout
        // milliseconds.
        Future future = asyncESBService.submit(
                new Callable() {
                public Object call() throws Exception {
                    return createDestination();
                }
        });
        
        try {
            // On timeout or interrupt the task is cancelled with interruption; any other failure,
            // including the ExecutionException that wraps a lookup error, is rethrown with the SAF
            // explanation.
            return (Destination) future.get(this.networkTimeout, TimeUnit.MILLISECONDS);
        } catch(TimeoutException ex) {
            future.cancel(true);
            throw new RuntimeException(ex);
        } catch(InterruptedException ex) {
            future.cancel(true);
            throw new RuntimeException(ex);
        } catch(Throwable ex) {
            throw new RuntimeException("NFMessaging:Could not find the Destination? If you are trying to send persistent messages, this may very well be because \n " + 
                            "of you trying to initialize this destination after the SAF store has been opened for writing. If that is the case, then the messaging initialization \n "
                            + "needs to be done before even a single message has been written to the SAF store. Note that this is not a bug, it is a feature limitation!", ex);
        }
    }
    
    private Object createDestination() {
        // Requires factory, which is set only when a connection is created; without it the call
        // ends in a RuntimeException.
        try {
            LOGGER.info("Creating the destination for " + this.destinationName);
            // Multiplexed handles look the name up once under the handle's lock and reuse the
            // result; others look it up on every call.
            if (this.isMultiplexed) {
                synchronized (this) {
                    if (this.destination == null) {
                        this.destination = factory.getDestination(this.destinationName);
                    }
                }
                return this.destination;
            }
            return factory.getDestination(destinationName);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
   
    protected synchronized void discardConnection() {

        // Drops the cached connection and destination without closing them, so the next
        // getConnection and getDestination create fresh ones; a non-multiplexed handle or a null
        // connection leaves both fields as they are.
        if (this.isMultiplexed && this.connection != null) {
            this.connection = null;
            this.destination = null;
        }
    }

   
    protected boolean isMultiplexed() {
        return this.isMultiplexed;
    }

    public boolean isSecure() {
        return this.isSecure;
    }

    protected String getErrorQueueName() {
        return this.errorQueueName;
    }

    protected boolean isFosSupported() {
        return this.fosSupported;
    }

    protected boolean isSafSupported() {
        return this.safSupported;
    }

    protected boolean isSafEnabled() {
        return this.safEnabled;
    }

    //Monitor
    @Override
	public void notifyChange(boolean up) {
        // When the server comes up, a SAF-enabled handle with failover store support is marked
        // stopped, and when it goes down, running; handles without SAF support map directly, up to
        // running and down to stopped, and other SAF-supported handles keep their status.
        if (up) {
            if (this.safEnabled && this.fosSupported) {
               this.monitorData.status = MonitorData.STATUS_STOPPED;
            } else if (!this.safSupported) {
               this.monitorData.status = MonitorData.STATUS_RUNNING;
            }

        } else {
            if (this.safEnabled && this.fosSupported) {
              this.monitorData.status = MonitorData.STATUS_RUNNING;
            } else if (!this.safSupported) {
                this.monitorData.status = MonitorData.STATUS_STOPPED;
              }
           }
}

   
   
    void closeConnection() {
        try {
           
            // Only a multiplexed connection is closed here, locking on the connection object
            // rather than the handle; a failed close is logged and leaves the field set, and
            // unlike discardConnection the cached destination is kept.
            if (this.isMultiplexed && this.connection != null) {
               try {
              LOGGER.info("Closing multiplexed connection for :" + this.destinationName);
                   synchronized (this.connection) {
               this.connection.close();
               this.connection = null;
                   }
          }

          catch(Exception jmdse) {
              LOGGER.error(jmdse);
          }
         }
     }
     catch(Exception ex) {
         LOGGER.error(ex);
     
     }
    }
   

    //Shut down the async executor and release the factory
    void closeFactory() {
       
        // The pool is shut down before the factory is released, waiting up to 2000 milliseconds for
        // running tasks.
        try {
            if (this.asyncESBService != null) {
            this.asyncESBService.shutdown();
                this.asyncESBService.awaitTermination(2000, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable ex) {
            LOGGER.error(ex);
        } finally {
            try {
                // If tasks are still running after the 2000 ms wait, or the wait itself failed,
                // shutdownNow interrupts them.
                if (this.asyncESBService != null && !this.asyncESBService.isTerminated()) {
                    this.asyncESBService.shutdownNow();
                }             
            } catch (Throwable ex) {
                LOGGER.error(ex);
            }
        }
        
        // No factory means no connection was created since construction or the last closeFactory,
        // so there is no map entry to remove.
        if (this.factory == null) {
            return;
        }
        // The SAF flag makes the removal use the "saf."-prefixed key, matching how removeFactory
        // builds keys.
        ESBFactory.removeFactory(this.connectionFactory, this.safEnabled);
        synchronized(this.factory) {
           this.factory = null;

        }
         LOGGER.info("Closing ");
    }

   
    /**
     * Synchronous mode builds on the caller's thread; asynchronous mode waits up to networkTimeout
     * milliseconds, cancels the task on timeout or interrupt, and wraps every failure in
     * RuntimeException.
     */
    protected Connection createConnection(boolean asynchronous) throws Exception {
        
        if (!asynchronous) {
           return (Connection) createConnection();   
        }
        
        Future future = asyncESBService.submit(
                new Callable() {
                public Object call() throws Exception {
                    return createConnection();
                }
            });
        
           try {
              return (Connection) future.get(this.networkTimeout, TimeUnit.MILLISECONDS);
           } catch(TimeoutException ex) {
               future.cancel(true);
               throw new RuntimeException(ex);
           } catch(InterruptedException ex) {
               future.cancel(true);
               throw new RuntimeException(ex);
           } catch(Throwable ex) {
               throw new RuntimeException(ex);
           }
    }
   
    //Create new connection
    private Object createConnection() throws JMSException, NamingException {
        // A new ESBFactory is built for every connection, replacing the one previously held in
        // factory.
        this.createFactory();
        return this.factory.getConnection();
       
    }

    private ESBFactory createFactory() {
        Properties esbHandleProps = new Properties();
        // The WebLogic JNDI request timeout is set only when messaging artifacts are not created
        // on a separate thread; its preference default is 10000 ms.
        if (!NFMessagingPreferences.getMessagingArtifactsOnSeparateThread()) {
            Long networkTimeout = new Long(NFMessagingPreferences.getIntProperty("netflix.messaging.networkTimeoutInMillis", 10000));
            esbHandleProps.put("weblogic.jndi.requestTimeout", networkTimeout);
        }
        LOGGER.info("Using the JNDI url:" + this.jndiUrl);
        LOGGER.info("Using the JNDI factory :" + this.jndiNamingFactory);
        esbHandleProps.setProperty(InitialContext.PROVIDER_URL,this.jndiUrl);
        esbHandleProps.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY,this.jndiNamingFactory);
        
       
        // Principal and credentials are added only when configured, since Properties rejects null
        // values.
        if (this.username != null)
           esbHandleProps.setProperty(InitialContext.SECURITY_PRINCIPAL, this.username);
       
        if (this.password != null)
           esbHandleProps.setProperty(InitialContext.SECURITY_CREDENTIALS, this.password);
       
        // Order of choice: SAF first, then SSL, then plain; a SAF handle ignores the JNDI URL and
        // credentials assembled above.
        if(this.safEnabled) {
           this.factory = ESBFactory.getSAFFactory(this.connectionFactory);

        } else if (this.isSecure) {
            LOGGER.info("Populating SSL properties for " + this.logicalName);        
            // SSL settings are merged into the same properties, so getSecureFactory sees URL,
            // naming factory, credentials and SSL options together.
            esbHandleProps.putAll(getSSLProperties());
            this.factory =ESBFactory.getSecureFactory(this.connectionFactory, esbHandleProps);
        }else
           this.factory = ESBFactory.getFactory(this.connectionFactory, esbHandleProps);
        return this.factory;
    }

    private Properties getSSLProperties() {
        Properties sslProps = new Properties();
        // Certificate and key paths default to empty strings and two-way SSL to true, so a secure
        // handle without these settings stops in getSecureFactory with its two-way SSL message.
        sslProps.setProperty("ssl.clientCertificate", NFMessagingPreferences.getProperty("ssl.clientCertificate", this.componentType,
                                  this.logicalName, "",false));
        sslProps.setProperty("ssl.clientKey", NFMessagingPreferences.getProperty("ssl.clientKey", this.componentType,
                                  this.logicalName, "",false));
        sslProps.setProperty("ssl.twoway", NFMessagingPreferences.getProperty("ssl.twoway", this.componentType,
                                  this.logicalName, "true",false));
        String clientKeyPassword = NFMessagingPreferences.getProperty("ssl.clientKeyPassword", this.componentType,
                                  this.logicalName, null,false);
        // Added only when present, since Properties cannot hold a null value.
        if (clientKeyPassword != null) {
            sslProps.setProperty("ssl.clientKeyPassword", clientKeyPassword);
        }
        return sslProps;
    }
  
    @Override
	public String getJNDINamingFactory() {
        // Returns the naming factory resolved in initialize, as the status listener requires.
        return this.jndiNamingFactory;
    }

    @Override
	public String getJNDIUrl() {
        return this.jndiUrl;
    }

    /**
     * Read once from preferences by the topic constructor; the other constructors leave it null
     * until set.
     */
    public String getMessageSelector() {
        return this.messageSelector;
    }

    public void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }
   
        @Override
	public	String getLogicalName() {
            return this.logicalName;
        }
}
