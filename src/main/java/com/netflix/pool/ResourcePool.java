package com.netflix.pool;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.jmx.Registration;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/*******************************************************************************
 *
 * <p>
 * Implementation of a Pool of Resources. The Resource pool has a 'borrow'
 * and return paradigm for managing the resources in the pool.
 *
 *
 *
 *
 * The timer is a <i>shared</i> resource, controlled by a static to ensure
 * that only ever 1 instance of the Timer class exists.  It is cancelled
 * by stopAll().
 *
 * ---------------------------------------------------------------------------
 * Configuration options
 * ---------------------------------------------------------------------------
 * <pre>
 * 1) ResourcePool.initial.numberActiveResources   -- number of initial
 * resources to go into the pool.  This can be zero.  It is kept between the
 * minimum and maximum pool size values.
 *
 * 2) ResourcePool.boundaries.minManagedResources  -- the minimum number of
 * resources the pool is expected to manage.  Defaults to 0.  The minimum
 * pool size must be 0 or greater
 *
 * 3) ResourcePool.boundaries.maxManagedResources -- the maximum allowed
 * number of resources the pool is expected to manage.  Defaults to 10000,
 * which is also the upper limit.  If the minimum is greater than the maximum
 * the two values are swapped.
 *
 * 4) ResourcePool.idle.vacuumThreadSleep  -- the vacuum thread sleep time (seconds)
 *
 * 6) ResourcePool.idle.minIdleTimeSecs -- used by the automatic harvesting mechanism.
 * A resource is eligible for harvesting if it has been idle for more than
 * 'minIdleTimeSecs'.
 *
 * 12) ResourcePool.idle.useIdleResourceManagement -- enables/disables the
 * useIdleResourceManagement mechanism
 *
 * 13) ResourcePool.idle.idleManagement -- resource management strategy for dealing
 *     with resources that have not been borrowed for _minimumIdleTime seconds.
 *     The options are a) wait and do nothing to the resources, or b) refresh the
 *     idle resoures or c) evict the idle resources.
 *
 * 14) ResourcePool.borrow.replaceIfIdleTooLong -- when this is set, the pool strategry
 *     for borrowing resources changes.  Instead of giving the caller a resource, it checks
 *     to see if the resource is idle too long (as specified by the _minimumIdleTime)
 *     if it is exceeding this limit then it is replaced with a new resource (the old one being
 *     destroyed.
 *
 * 15) ResourcePool.borrow.retryBeforeAttemptToGrow -- the pool strategy
 * for borrowing resources changes. Typically, if no resources are in the available pool
 * a new resource is created.  This parameter causes the pool to wait for a resource to
 * become available, before it tries to create a new one.
 *
 * 16) ResourcePool.borrow.retryWhenNoResourcesAvailable -- tells the pool the pool to wait
 * for a resource to become available, if none are readily on hand.  This is used in conjunction
 * with retryBeforeAttemptToGrow
 *
 * 17) ResourcePool.borrow.maxNumberOfRetries -- sets the number of retries before the
 * pool gives up.
 *
 * 18) ResourcePool.borrow.retryInitialWaitMillis -- sets the initial wait period (msecs)
 * before calling for another retry.
 *
 * 19) ResourcePool.borrow.subsequentRetryAdjustmentFactor -- after each retry,
 * the initial wait time is adjusted, in order to wait longer on each subsequent
 * retry.
 *
 * 20) ResourcePool.borrow.lendMostRecentlyReturnedResource -- the pool
 * normally give out 'least recently used'.  However it can be set so that
 * the pool lends out the most recently returned resource
 *
 * 24) ResourcePool.invalid.replaceInvalidImmediately -- whether to immediately
 * replace an invalid resource
 *
 * 27) ResourcePool.statsLogging.enable -- whether or not to log the pool
 * statistics
 *
 * 28) ResourcePool.statsLogging.interval -- the time (seconds) between stats logging
 *
 * </pre>
 *
 *
 *
 *
 * ****************************************************************************
 */

public class ResourcePool<T> implements StatsLogData, ResourcePoolMBean {

	private static final ILog LOGGER = LogManager.getLogger(ResourcePool.class);
    // versioning
    private static final int MAJOR_VERSION = 2;
    private static final int MINOR_VERSION = 9;
    private static final int PATCH_VERSION = 6;
    private static final int BUILD_NUMBER  = 0;
    private static final String BUILD_DATE = "$BUILD-DATE:06/12/2008 08:56:24$";

    private static final String PROPERTY_PREFIX = "ResourcePool";
    // the maximum number of resource usage statistics records to cache
    private static final int STATS_CACHE_MAX_SIZE = 500;

    // these are static because the Timer object that controls the vacuum is managed
    // from here
    // the list of pools currently being managed
    private static ArrayList<ResourcePool<?> > __allPools = new ArrayList<>();
    // the timer thread object that vacuums the pool
    private static Timer __theTimer = null;
    // report data for all the pools
    private static ArrayList<HashMap> __reportData = null;
    // used to maintain unique pool names
    private static HashMap<String, Integer> __poolInstanceTracker = new HashMap<>();
    // Name of the current resource pool
	@MonitorId
    private String _poolName = null;

    /*
     * The resource pool glues together an available resource list, and a
     * borrowed resources list by virtue of the ResourceWrapper object
     */

    // the single source of truth for ALL resources
    private HashSet<ResourceWrapper<T> > _allResourcesInPool = null;

    // linked list of all available resources for borrowing
    private LinkedList<ResourceWrapper<T> > _availableResourcePool = null;

    // table of all currently borrowed resources/resource wrappers
    // Note: it's a WeakHashMap:  weakly keyed maps allow a key-entry pair to be removed from the map when
    // 		the key is no longer strongly reachable. That is, when there are no more references left to
    //		the key outside of the weak reference inside the map.  This will allow the control of the lifecycle
    // 		of the resource to remain with the client, and not that of the pool.  When (if) that happens, then the
    // 		link to the borrowed resources can be severed - i.e. the entries in	the _borrowedResourcesTable
    //		will get eliminated.
    private WeakHashMap<T, ResourceWrapper<T> > _borrowedResourcesTable = null;

    // there are 2 lists (A and B) of invalid resources.  Invalid resources are added
    // to the current list; the vacuum swaps the lists and purges the previous one
    private ArrayList<ResourceWrapper<T> > _invalidResourceListA = null;
    private ArrayList<ResourceWrapper<T> > _invalidResourceListB = null;
    private ArrayList<ResourceWrapper<T> > _currentInvalidResourceList = null;
    // list collecting resources that will be evicted from the pool
    private ArrayList<ResourceWrapper<T> > _evictableResourceList = null;

    // factory object used for creating and destroying resources
    private PoolableResourceFactory<T> _resourceFactory = null;

    /* -------------------------------------------------------------------- */
    /* --------------------- configuration parameters --------------------- */
    /* -------------------------------------------------------------------- */

    private static final int MAX_RESOURCES = 10000;
    private static final int MIN_RESOURCES = 0;
    // minimum time (seconds) in an idle state, in order for a resource
    // to be eligible for harvesting
    private static final int MIN_IDLE_TIME_SECS   = 30;  // 30 seconds ...

    /* ---------------------------- Idle management mechanisms --------------- */
    public static final int IDLE_RESOURCES_IGNORE   = 0;
    public static final int IDLE_RESOURCES_REFRESH  = 1;
    public static final int IDLE_RESOURCES_EVICT    = 2;
    private static final int IDLE_RESOURCES_PARAMETER_EXTENT = 2;

    /* --------------------------- Boundary Parameters ----------------------- */
    // maximum number of resources the pool is expected to manage.
    // The pool can be set to operate in demand-fill mode, whereby
    // it expects that all resources will be borrowed before any
    // are returned.  Under this scenario the pool will only know
    // at the borrow stage if it is going to call the user-set
    // factory for another resource, or make a total refresh.
    // Under this operation mode, any value for max resources
    // that is less that the minimum resources will be ignored,
    // and pool dimension will be automatically readjusted
    private int _maximumManagedResources = MAX_RESOURCES;
    // minimum number of resources the pool is expected to manage.
    private int _minimumManagedResources = MIN_RESOURCES;
    // whether to work in demand fill mode
    private volatile boolean _demandFill = false;
    // number of available resources initially allocated (by default this
    // is set to _minimumManagedResources)
    private int _initialNumberAvailableResources = 0;

    /* --------------- Idle Resource Harvesting Parameters ------------------- */
    // determines whether to use or not to use idleResourceManagement()
    private boolean _useIdleResourceManagement = true;
    // minimum time (seconds) in an idle state, for the resource
    // to be eligible for harvesting.
    private int _minimumIdleTime = MIN_IDLE_TIME_SECS;
    // strategy used by the pool for managing resources that have
    // been idle for more than _minimumIdleTime
    private int _idleResourceManagementStrategy = IDLE_RESOURCES_EVICT;
    // whether to use decayed eviction
    private boolean _useDecayedEviction = false;

    /* ----------------------------------------------------------------- */

    // are we in shutdown mode or not
    private volatile boolean _shuttingDown = false;
        // are we about to be marked down?
    private volatile boolean _markedDown = false;

    /* ----------------------------------------------------------------- */
    private static final int DEFAULT_MAX_RESOURCE_AGE_SECONDS = 15*60;  // 15 minutes
    // default parameters
    /*
     * Run time parameter:
     * Whether a resource may be aged (euthanized) before it can be returned to the pool
     */
    private boolean _useAging = true;
    /*
     * Run time parameter:
     * The maximum age (in seconds) of any resource.
     * NOTE: idle resources will be operated before the max-age ones.
     */
    private int _maximumResourceAgeSeconds = DEFAULT_MAX_RESOURCE_AGE_SECONDS;

    /* ----------------------------------------------------------------- */

    private static final int DEFAULT_MAX_BORROW_RETRIES = 5;
    private static final long DEFAULT_MIN_BORROW_WAIT_MILLIS = 20;
    private static final double DEFAULT_BORROW_WAIT_FACTOR = 1.0;
    private static final boolean DEFAULT_BORROW_LEND_MOST_RECENT = false;
    private static final boolean DEFAULT_REPLACE_IDLE_ON_BORROW = false;

    /*
     * RunTime parameter:
     * whether to retry for a resource from the pool, before attempting
     * to grow the pool - default is true.
     */
    private boolean _waitForReturnBeforeGrow = true;

    /*
     * RunTime parameter:
     * whether to wait and retry for a resource when none are
     * available - default is false
     */
    private boolean _resourceBorrowRetry = false;

    /*
     * RunTime parameter:
     * the maximum number of borrow retry attempts - default is 5
     */
    private int _resourceBorrowMaxRetries = DEFAULT_MAX_BORROW_RETRIES;

    /*
     * RunTime parameter:
     * the initial wait period (in milliseconds) after a failed
     * borrow attempt
     */
    private long _resourceBorrowInitialWaitMillis = DEFAULT_MIN_BORROW_WAIT_MILLIS;

    /*
     * Run time parameter:
     * factor by which the borrow time is adjusted (increased) each
     * time after a failed borrow attempt.  New wait period is equal to:
     * old_wait * borrow_wait_factor
     */
    private double _resourceBorrowWaitFactor = DEFAULT_BORROW_WAIT_FACTOR;

    /*
     * Run time parameter:
     * Replace resources when borrowed, if they are idle for more than the
     * idle time out, instead of harvesting (set to false -> default mode)
     */

    private boolean _replaceOnBorrowIfIdleTooLong = DEFAULT_REPLACE_IDLE_ON_BORROW;

    /*
     * Run time parameter:
     * Whether the pool will lend most recently returned resource (set to false
     * for default, which results in least recently returned being lent first
     * (like a queue)
     */
    private boolean _lendMostRecentReturnedResource = DEFAULT_BORROW_LEND_MOST_RECENT;



    /* ----------------------------------------------------------------- */

    /*
     * RunTime parameter:
     * whether the pool can and should grow according to
     * pool growth strategy.  Defaults to true
     */
    private boolean _permitAutomaticPoolGrowth = true;

    // The pool growth manager
    // the name of this class - used for debugging messages
    private String _poolGrowthStrategyName = null;
    // object that will decide on pool growth
    private PoolGrower _poolGrower = null;

    // whether or immediately replace invalid resources
    private boolean _replaceInvalidResources = true;

    private TimerTask _vacuumTask = null;
    private TimerTask _statsLogger = null;

    // creation timestamps
    private long _creationTimeStamp = 0L;

    // the pools current status
    private ResourceStatus _poolStatus = null;

    // block used for sychronization
    private Object _blocker = new Object();

    // used to capture a pool startup logs that may get scrolled off the log file
    private ArrayList<String> _preLog = null;

    // whether to squawk when the pool has grown as much as it can
    private boolean _overDemandSquawk = true;

    // the JMX object name
    private ObjectName _objectName = null;


    private FastProperty.BooleanProperty shouldCreateResourceOnSeparateThread;
    private FastProperty.BooleanProperty shouldDestroyResourceOnSeparateThread;
    
    // time to wait for the createPoolableResource using separate thread feature to finish before giving up
    private FastProperty.IntProperty createResourceTimeoutProperty = 
        new FastProperty.IntProperty(PROPERTY_PREFIX + ".CreateResourceTimeout", 10000);
    // time to wait for the destroyPoolableResource using separate thread feature to finish before giving up
    private FastProperty.IntProperty destroyResourceTimeoutProperty =
        new FastProperty.IntProperty(PROPERTY_PREFIX + ".DestroyResourceTimeout", 10000);
    
    //This is the Global Feature that turns off or turns on the functionality on this pool.
    private static FastProperty.BooleanProperty enableResourceManagementOnSeparateThreadFeature =
                                new FastProperty.BooleanProperty(PROPERTY_PREFIX + ".EnableResourceManagementOnSeparateThreadFeature", true);
                                
    private static FastProperty.IntProperty s_createResourcePoolThreadMax = 
        new FastProperty.IntProperty(PROPERTY_PREFIX + ".CreateResourcePoolThreadMax", 5);
    private static FastProperty.IntProperty s_destroyResourcePoolThreadMax = 
        new FastProperty.IntProperty(PROPERTY_PREFIX + ".DestroyResourcePoolThreadMax", 5);
    
    ExecutorService _createResourceExecutorService;
    ExecutorService _destroyResourceExecutorService;

    private String RESOURCE_CREATION_TIMED_OUT_COUNTER_NAME = "ResourcePool-CreationTimeout-poolname-:";
    private String RESOURCE_DESTRUCTION_TIMED_OUT_COUNTER_NAME = "ResourcePool-DestructionTimeout-poolname-:";
    /* -------------------------------------------------------------------- */
    /* ------------------------ Externally accessible factories ----------- */
    /* -------------------------------------------------------------------- */

    private static synchronized<S> ResourcePool<S> getRegisteredPool(final String name){
        ResourcePool<S> aRP = null;
        try {
            for (Iterator iterator = __allPools.iterator(); iterator.hasNext();) {

                // establish the pool name
                ResourcePool<?> rp = (ResourcePool<?>) iterator.next();
                String poolName = rp.getName();

                if (name.equals(poolName)) {
                    aRP = (ResourcePool<S>) rp;
                    break;
                }
            }

        } catch(Throwable e){
            LOGGER.error("Exception while looking for Registered Pools", e);
        }

        return aRP;
    }

    public static synchronized<S> ResourcePool<S> getResourcePool(PoolableResourceFactory<S> pRF,
                                                                  String name, String nameSpace, String propertiesFile)
            throws IOException, PoolGrowerClassLoadException, ResourceCreationException {
                // A pool already registered under this name is returned as is. The factory,
                // namespace and properties given here are then ignored.
                ResourcePool<S> aRP = getRegisteredPool(name);
                if (aRP == null) {
                    aRP =  new ResourcePool<S>(pRF, name, nameSpace, propertiesFile, null);
                }
                return aRP;
            }

    public static synchronized<S> ResourcePool<S> getResourcePool(PoolableResourceFactory<S> pRF,
                                                                  String name, String nameSpace, Properties props)
            throws PoolGrowerClassLoadException, ResourceCreationException {
                ResourcePool<S> rp = getRegisteredPool(name);
                if (rp == null) {
                    try {
                        LOGGER.debug("Creating ResourcePool instance for:"+ name);
                        rp = new ResourcePool<S>(pRF, name, nameSpace, null, props);
                    } catch (IOException ex) {
                        // won't ever happen
                    }
                }
                return rp;
    }

	public static synchronized <S> ResourcePool<S> getResourcePool(
			PoolableResourceFactory<S> pRF, String nameSpace,
			String propertiesFile) throws IOException,
			PoolGrowerClassLoadException, ResourceCreationException {
		// Pools created through this overload all share the name DEFAULT_POOL, so only the first
		// one is built.
		return getResourcePool(pRF, "DEFAULT_POOL", nameSpace, propertiesFile);
	}

    public static synchronized<S> ResourcePool<S> getResourcePool(PoolableResourceFactory<S> pRF,
                                                                  String propertiesFile)
            throws IOException, PoolGrowerClassLoadException, ResourceCreationException {
        // An empty namespace keeps every property without filtering.
        return getResourcePool(pRF, "", propertiesFile);
    }

    /* Static methods */
    /* Register a pool */
    private static synchronized void registerPool(ResourcePool<?> pool) {
        // This recreates the list after stopAll has set it to null.
        if (__allPools == null) {
            __allPools = new ArrayList<>();
        }
        __allPools.add(pool);
    }

    /* ---------------------------  timer controlling methods ----------------- */
    // timer - shared by all resources - this one call creates a daemon time thread
    // called

    private static synchronized Timer theTimer() {
        // The timer is created lazily, and again after stopAll has cancelled it. Its daemon thread
        // does not keep the JVM alive.
        if (__theTimer == null) {
            __theTimer = new Timer("ResourcePoolTimer", true);
        }
        return __theTimer;
    }

    /* -------------------------------- stop all ----------------------------------- */
    public static synchronized void stopAll(boolean terminateResources) {
        if (__allPools != null) {
            // The loop walks a copy because each stop() removes its pool from __allPools.
            for (ResourcePool<?> rp : (List<ResourcePool<?>>) __allPools.clone()) {
                rp.stop(terminateResources);
            }
            // After this the list is null. registerPool recreates it when the next pool is built.
            __allPools = null;
        }
        if (__theTimer != null) {
            __theTimer.cancel();
            __theTimer = null;
        }
    }

    public static synchronized void stopAll() {
        stopAll(false);
    }

    /* refresh all */
    public static synchronized void refreshAll() throws ResourceCreationException {
        if (__allPools == null) {
            return;
        }
        // Pools are refreshed one after another. A creation failure propagates and leaves the
        // remaining pools unrefreshed.
        for (ResourcePool aRP_List : __allPools) {
            aRP_List.refresh();
        }
    }

    /* --------------------------- data for reports --------------------------- */

    public static synchronized ArrayList getReportDataAll() {
        // a new list each call leaves lists held by other threads untouched
        __reportData = new ArrayList<>();

        // ensure that the list of pools is not returned up
        synchronized (ResourcePool.class) {
            // The pools are read under the class lock, so registrations cannot change the list
            // during the walk.
            if (__allPools != null) {
                for (ResourcePool rp : __allPools) {
                    __reportData.add(rp.getBasicStats());
                }
            }

            return __reportData;
        }
    }

    /* -------------------------- versioning ------------------------------ */


    public static String getVersion() {
        return   MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION;
    }

    public static String getMinorVersion() {
        return "" + MINOR_VERSION;
    }

    public static String getMajorVersion() {
        return "" + MAJOR_VERSION;
    }

    public static String getBuildStr() {
        return BUILD_DATE;
    }

    /* ----------------------------------------------------------------------- */
    /* ------------------------ Constructors ---------------------------------- */
    /* ----------------------------------------------------------------------- */

    private ResourcePool(PoolableResourceFactory<T> pRF, String poolName, String nameSpace, String propertiesFile, Properties props)
            throws IOException, PoolGrowerClassLoadException, ResourceCreationException {
        TypedProperties properties;

        if (pRF == null) {
            throw new NullPointerException("Factory cannot be null");
        }

        _resourceFactory = pRF;

        // exactly one of the properties file and the properties object must be given
        if ((propertiesFile != null) ^ (props != null)) {
            // good
        } else {
            throw new IllegalArgumentException("Must specify either a properties file or a property object, but not both.");
        }
        _poolName = poolName;
        _creationTimeStamp = System.currentTimeMillis();

        if (propertiesFile != null) {
            // collect the properties from a file
            properties = getProperties(nameSpace, propertiesFile);
        } else {
            // collect the properties that were passed in
            properties = getProperties(nameSpace, props);
        }

        // Configuration must run first. It sets the limits used by the growth manager and the
        // initial fill, and it creates the executors and per-pool switches that resource creation
        // reads.
        configureResourcePool(poolName, properties);

        _poolStatus = new ResourceStatus(_poolName, properties);

        initialiseDataStructures();
        createPoolGrowthManager(properties);

        // The initial fill needs the status object, the collections and the grower all in place.
        try {
            // handles more than just creating the initial available resources when in demand fill mode.
            createInitialAvailableResources();
        } catch (ResourceCreationException e) {
        	// On a failed fill the executors created during configuration are shut down. The pool
        	// is never registered or returned, so nothing else would stop them.
        	if(_createResourceExecutorService != null)
        		_createResourceExecutorService.shutdown();
        	if(_destroyResourceExecutorService != null)
        		_destroyResourceExecutorService.shutdown();
            throw e;
        }
        // The timer tasks and the registration come only after a successful fill, so a failed
        // construction leaves no scheduled task and no registry entry.
        startStatsLogging(properties);
        startVacuum(properties);
        registerPool(ResourcePool.this);
        // JMX Specific items
        try {
            _objectName = new ObjectName("ResourcePool:name=" + Registration.quoteValue(_poolName));
            Registration.register(this, _objectName);
            MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, this);
        } catch (MalformedObjectNameException ex) {
            LOGGER.error(ex);
        } catch (NullPointerException ex) {
            LOGGER.error(ex);
        } catch (JMException ex) {
            LOGGER.error(ex);
        }
        // End JMX specific
    }

    public String getName() {
        return _poolName;
    }

    /* ----------------------------------------------------------------------- */
    /* ------------------ Some Exported Monitorable values ------------------- */
    /* ----------------------------------------------------------------------- */
    @Monitor(dataSourceName = "NumOfAvailableResources", type = DataSourceType.INFORMATIONAL)
    @Override
    public int getObjectsAvailable() {
        return (_availableResourcePool.size());
    }

    @Monitor(dataSourceName = "NumOfInUseResources", type = DataSourceType.INFORMATIONAL)
    @Override
    public int getObjectsInUse() {
        return (_borrowedResourcesTable != null ? _borrowedResourcesTable.size() : 0);
    }

    @Monitor(dataSourceName = "NumOfInvalidResources", type = DataSourceType.INFORMATIONAL)
    @Override
    public int getObjectsInvalid() {
        return (_currentInvalidResourceList.size());
    }

    @Monitor(dataSourceName = "TotalPoolResources", type = DataSourceType.INFORMATIONAL)
    @Override
    public int getTotalPoolObjects() {
        return _allResourcesInPool.size();
    }

    @Monitor(dataSourceName = "NumOfThreadsBlockedBorrowing", type = DataSourceType.INFORMATIONAL)
    @Override
    public int getThreadsBlockedBorrowing() {
        return _poolStatus.blockedThreads();
    }

    @Monitor(dataSourceName = "NumOfResourcesAdded", type = DataSourceType.INFORMATIONAL)
    public int getNumAdded() {
        if (_poolStatus == null) {
            return -1;
        } else {
            return _poolStatus._addedCount;
        }
    }

    @Monitor(dataSourceName = "NumOfResourcesReturned", type = DataSourceType.INFORMATIONAL)
    public int getNumReturned() {
        if (_poolStatus == null) {
            return -1;
        } else {
            return _poolStatus._returnedCount;
        }
    }

    @Monitor(dataSourceName = "CurrentStatus", type = DataSourceType.INFORMATIONAL)
    @Override
    public String getStatus() {
        // Shutdown is reported ahead of markdown when both are set.
        if (_shuttingDown) {
            return "SHUTDOWN";
        } else if (_markedDown) {
            return "MARKED DOWN";
        } else {
            return "UP";
        }
    }

    @Override
    public void flushConnections() {
        try {
            // For the JMX caller, creation failures during the refill are logged, not thrown.
            refresh();
        } catch (ResourceCreationException ex) {
            LOGGER.error("Error flushing connection pool: " + this._poolName, ex);
        }
    }

    @Override
    public List getStatsLogData() {
        return (_poolStatus.getStats());
    }

    /* ----------------------------------------------------------------------- */
    /* ------------------ End of Monitorable values -------------------------- */
    /* ----------------------------------------------------------------------- */
    
    private void vacuumJobList() {
        // The whole run holds _blocker, so borrows and returns wait until it ends, including any
        // resource creation and destruction it performs.
        synchronized (_blocker) {
            // One timestamp is shared by idle eviction and aging, so both judge resources at the
            // same instant.
            long currentTime = System.currentTimeMillis();
            /*
			 * This list contains resources that have been returned to
			 * the pool as invalid, by borrowers.
			 */
            purgeInvalidResourceList();
          /*
          * This section determines whether it should grow the pool up to the minimum?  With some
          * failure conditions, the pool might have caused itself to shrink below the minimum.
          */
            ensureMinimumResources();
           /*
		   * This section implements the idle harvest strategy for the pool.
		   * It is expected to evict idle connections that are identified.
		   */
            manageIdleResources(currentTime);
            /*
             * This removes any long lived resources (max age is set by a property)
             */
            manageAgingResources(currentTime);
            /* enable over-demand squawk */
            _overDemandSquawk = true;
            //Dump this info before loggerTask runs
            _poolStatus.dumpThreadStats();
        }
    }

    public HashMap getBasicStats() {
        return _poolStatus.getBasicStats();
    }

    public String getHTMLStats() {
        return _poolStatus.viewCachedStatsHTML();
    }

	public void stop(boolean attemptToCloseResources) {
		// Once deregistered, this pool is no longer found by getResourcePool, and a later call
		// builds a new pool under the same name.
		synchronized (ResourcePool.class) {
			if (__allPools != null) {
				__allPools.remove(this);
			}
		}

		// use _blocker to prevent a resource from being borrowed or
		// returned after
		// the shutdown mode signal has been given!
		synchronized (_blocker) {
			_shuttingDown = true;

            LOGGER.debug("Shutting down ResourcePool object: turned off resource borrowing");
            LOGGER.debug("Terminating the vacuum task");
            if (_vacuumTask != null)
            {
                _vacuumTask.cancel();
                _vacuumTask = null;
            }
            if (_statsLogger != null)
            {
                LOGGER.debug("Terminating the stats logging task");
                _statsLogger.cancel();
                _statsLogger = null;
            }
            LOGGER.debug("Vacuum and logging tasks have been terminated");

            // Resources still lent are destroyed too, so borrowers must not use them after
            // stop(true).
            if (attemptToCloseResources == true)
            {
                LOGGER.debug("Attempting to clean up remaining resources");

                int resourceCount = 0;
                // go through all collections in the pool and call destroyPoolableResource on
                // each resource - this allows the associated connection to be cleaned up
                if (_availableResourcePool != null)
                {
                    for (ResourceWrapper<T> wrapper : _availableResourcePool)
                    {
                        if (wrapper != null)
                        {
                            destroyPoolableResource(wrapper.getResource());
                            ++resourceCount;
                        }
                    }
                }
                LOGGER.debug("closed " + resourceCount + " resources that were available to borrow");
                resourceCount = 0;
                if (_borrowedResourcesTable != null)
                {
                    for (ResourceWrapper<T> wrapper : _borrowedResourcesTable.values())
                    {
                        if (wrapper != null)
                        {
                            destroyPoolableResource(wrapper.getResource());
                            ++resourceCount;
                        }
                    }

                }
                LOGGER.debug("closed " + resourceCount + " resources that were actually borrowed");
                resourceCount = 0;
                if (_currentInvalidResourceList != null)
                {
                    for (ResourceWrapper<T> wrapper : _currentInvalidResourceList)
                    {
                        if (wrapper != null)
                        {
                            destroyPoolableResource(wrapper.getResource());
                            ++resourceCount;
                        }
                    }
                }
                LOGGER.debug("closed " + resourceCount + " resources that were marked as invalid");
                resourceCount = 0;
                if (_evictableResourceList != null)
                {
                    for (ResourceWrapper<T> wrapper : _evictableResourceList)
                    {
                        if (wrapper != null)
                        {
                            destroyPoolableResource(wrapper.getResource());
                            ++resourceCount;
                        }
                    }
                }
                LOGGER.debug("closed " + resourceCount + " resources that were evicted from the pool");

                // now make sure to purge the resources so that they can be gc'ed
                _allResourcesInPool.clear();
                _availableResourcePool.clear();
                _borrowedResourcesTable.clear();
                _currentInvalidResourceList.clear();
                _evictableResourceList.clear();
            }

		}

        // let the executor threads end once idle, since the stopped pool no longer keeps them busy
        ((ThreadPoolExecutor) _createResourceExecutorService).allowCoreThreadTimeOut(true);
        ((ThreadPoolExecutor) _destroyResourceExecutorService).allowCoreThreadTimeOut(true);

        // Do a last minute unregister of the JMX bean if we can
        try
        {
            if (_objectName != null)
            {
                Registration.unRegister(_objectName);
            }
            MonitorRegistry.getInstance().unRegisterObject(this);
        }
        catch (Exception e)
        {
            LOGGER.warn("Cannot unregister MBean " + _objectName);
        }
	}

    public void stop() {
        stop(false);
    }
    
    @Override
    public void markDown() throws ResourcePoolException {
        synchronized (_blocker) {
            // already marked down - we are done ... ignore the request
            if (_markedDown) {
                return;
            }

            // The flag is set before refresh(), so the refill step inside refresh() adds nothing.
            // Available resources are destroyed and lent ones are marked for refresh. Until
            // markUp, returns through returnResource(T, boolean) go to invalidation.
            _markedDown = true;

            // cycle out all the connections from the pool
            refresh();
        }
    }

    @Override
    public void markUp() throws ResourcePoolException {
        synchronized (_blocker) {
            // we are already marked up - done
            if (!_markedDown) {
                return;
            }

            // The flag is cleared before refilling because addResourcesToAvailablePool does
            // nothing while the pool is marked down. The refill stops at the minimum.
            _markedDown = false;

            // fill the pool - back to normal
            addResourcesToAvailablePool(_minimumManagedResources);
        }
    }
    
    @Override
    public void createResourcesOnSeparateThreadWithTimeout() {
        LOGGER.info("setting Property " + _poolName + ".ResourcePool.CreateResourceOnSeparateThread" + " to true");
        NetflixConfiguration.getConfigInstance().setProperty(_poolName + ".ResourcePool.CreateResourceOnSeparateThread", "true");
    }
    
    @Override
    public void createResourcesOnCallingThreadWithNoTimeout() {
        LOGGER.info("setting Property " + _poolName + ".ResourcePool.CreateResourceOnSeparateThread" + " to false");
        NetflixConfiguration.getConfigInstance().setProperty(_poolName + ".ResourcePool.CreateResourceOnSeparateThread", "false");
    }
    
    @Override
    public void destroyResourcesOnSeparateThreadWithTimeout() {
        LOGGER.info("setting Property " + _poolName + ".ResourcePool.DestroyResourceOnSeparateThread" + " to true");
        NetflixConfiguration.getConfigInstance().setProperty(_poolName + ".ResourcePool.DestroyResourceOnSeparateThread", "true");
    }
    
    @Override
    public void destroyResourcesOnCallingThreadWithNoTimeout() {
        LOGGER.info("setting Property " + _poolName + ".ResourcePool.DestroyResourceOnSeparateThread" + " to false");
        NetflixConfiguration.getConfigInstance().setProperty(_poolName + ".ResourcePool.DestroyResourceOnSeparateThread", "false");
    }

    /* ----------------------------------------------------------------------- */
    /* ----------------------------- borrow/return a resource ---------------- */
    /* ----------------------------------------------------------------------- */
    public T borrowResource() throws ResourceCreationException, ResourcePoolUnavailableException, ResourceExcessDemandException {
        long start = System.currentTimeMillis();

        // This check runs without the lock. The flags are volatile, so a change is seen here, but
        // a borrow already past the check carries on.
        if (_shuttingDown || _markedDown) {
            // basic error check
            // shouldn't be making this call while we are shutting down
            ResourcePoolUnavailableException.Reason r = _shuttingDown ? ResourcePoolUnavailableException.Reason.Shutdown
                    : ResourcePoolUnavailableException.Reason.Markdown;
            String exStr = "Invalid borrowResource() call, since the pools is:  " + r + " mode. Pool:" + _poolName;
            LOGGER.warn(exStr);
            throw new ResourcePoolUnavailableException(r, exStr);
        }

        synchronized (_blocker) {
            T resource = null;
            ResourceWrapper<T> wrapper = attemptToGrabAResource();
            wrapper = borrowIdleChecking(wrapper);

            if (wrapper != null) {
                // place the resource in the borrowed resources table
                resource = wrapper.getResource();
                if (resource == null) {
                    throw new ResourceExcessDemandException("Somehow the wrapper is wrapping a null. Pool:" + _poolName);
                }

                // The table is keyed by the resource itself, so the resource's equals and hashCode
                // decide which wrapper a later return or invalidation finds. The key is weak, so
                // the entry disappears if the borrower drops the resource without returning it.
                _borrowedResourcesTable.put(resource, wrapper);
                // record this access and borrow
                wrapper.setBorrowedState();
                _poolStatus.oneMovedFromAvailableToBorrowed();
                // return the raw resource here
            }
            // Borrow time includes any waiting and any resource creation done for this borrow.
            _poolStatus.borrowRunTimeMillis(System.currentTimeMillis() - start);
            return (resource);
        }
    }

    private ResourceWrapper<T> attemptToGrabAResource() throws ResourceExcessDemandException, ResourceCreationException {
        ResourceWrapper<T> wrapper;
        // attempt to get it from the available pool
        wrapper = getNextResource();
        // if unsuccessful ...
        if (wrapper == null) {
            // In wait-first order the pool waits for a return and grows only when the wait yields
            // nothing. A failed grow is rethrown with the retry settings in the message.
            if (_waitForReturnBeforeGrow) {
                wrapper = waitForReturnedResource();
                if (wrapper == null) {
                	try{
                		wrapper = growPoolForBorrow();
                	}catch(ResourceExcessDemandException e){
                		throw new ResourceExcessDemandException("Failed to aquire resource. Retry:" + _resourceBorrowRetry
                                + " Retries:" +_resourceBorrowMaxRetries + " Initial Wait:" +_resourceBorrowInitialWaitMillis
                                + " Pool:" + _poolName,e);
                    }
                }
            } else {
            	// In grow-first order, waiting for a return is the fallback when growing fails.
            	try{
                    wrapper = growPoolForBorrow();
                }catch(ResourceExcessDemandException e){
                	//Retry one more time as another thread might return the resource by the time we are done growing 
                	wrapper = waitForReturnedResource();
                    if (wrapper == null){
                    	throw new ResourceExcessDemandException("Failed to aquire resource. Retry:" + _resourceBorrowRetry
                                + " Retries:" + _resourceBorrowMaxRetries + " Initial Wait:" + _resourceBorrowInitialWaitMillis
                                + " Pool:" + _poolName,e);
                    }
                }
            }
        }
        return wrapper;
    }

    private ResourceWrapper<T> borrowIdleChecking(ResourceWrapper<T> wrapper) throws ResourceExcessDemandException, ResourceCreationException {
        // A wrapper whose weak reference has been cleared no longer reaches a resource. It is
        // replaced, and another wrapper is taken, until one still holds a resource.
        while (wrapper.getResource() == null){
            LOGGER.warn("Wrapper wrapping null - possible resource leak");
            replaceResource(wrapper);
            wrapper = attemptToGrabAResource();
        }

        // when enabled, resources idle for too long are replaced instead of lent (at most 10 attempts)
        if (_replaceOnBorrowIfIdleTooLong) {
            // One timestamp serves the whole loop. At most 10 idle wrappers are replaced per
            // borrow, and after that the last one taken is lent even if still idle.
            long ctime = System.currentTimeMillis();
            int c = 10;
            while ((c-- > 0) && (wrapper != null) && (wrapper.isExceedMinIdleTimeLimit(_minimumIdleTime, ctime))) {
                _poolStatus.oneMovedFromAvailableToRefresh(); // just so the numbers add-up ...
                replaceResource(wrapper);
                wrapper = attemptToGrabAResource();
            }
        }
        return wrapper;
    }

    private ResourceWrapper<T> waitForReturnedResource() {
        ResourceWrapper<T> wrapper = null;
        int retryAttempts = 0;
        long time = 0;
        long waitTimeMillis = _resourceBorrowInitialWaitMillis;

        // The wait is recorded in the stats even when the loop never runs, so those borrows count
        // as waits of about 0 ms.
        time = _poolStatus.startBorrowWait();
        // There are at most _resourceBorrowMaxRetries waits, and each wait is the previous one
        // times the factor with the fraction dropped. Starting at 20 ms with factor 1.5 gives
        // waits of 20, 30, 45 and 67 ms. With retry off, or with zero retries, no wait happens and
        // null comes back at once.
        while ((wrapper == null) && _resourceBorrowRetry && (retryAttempts++ < _resourceBorrowMaxRetries)) {
            try {
                LOGGER.warn("Resource not available: " + _poolName + " Wait time:" + waitTimeMillis + " Attempt " + retryAttempts + " of " + _resourceBorrowMaxRetries);
                // A thread counts as blocked only while inside wait(). The finally keeps the count
                // right if wait() is left by an exception.
                _poolStatus.oneAddBlockedThread();
                try {
                    // Callers reach this with _blocker held by borrowResource, so wait() releases
                    // the monitor and lets returnResource and the vacuum run. A notify from a
                    // return, or the notifyAll after new resources are added, ends the wait early.
                    _blocker.wait(waitTimeMillis);
                } finally {
                    _poolStatus.oneDecBlockedThread();
                }
            } catch (InterruptedException e) {
                // ignore this
            }
            // attempt to get another one
            wrapper = getNextResource();

            // increase the wait time for the next loop
            waitTimeMillis *= _resourceBorrowWaitFactor;
        }

        _poolStatus.endBorrowWait(time);
        return wrapper;
    }

    ResourceWrapper<T> growPoolForBorrow() throws ResourceExcessDemandException, ResourceCreationException {
        ResourceWrapper<T> wrapper = null;
        if (wrapper == null && _permitAutomaticPoolGrowth) {
            // A successful grow puts new resources on the available list, and the next one is
            // taken from there. With most-recent lending that is the last one created.
            if (growAvailablePool()) {
                // if this was successful then add it to the borrowed resource table
                wrapper = getNextResource();
            } else if (_overDemandSquawk) {
                // we couldn't add anything
                _overDemandSquawk = false;
                // This is logged at most once per vacuum interval: the flag is cleared here and
                // set again by every vacuum run.
                LOGGER.warn("Cannot grow pool any further");
            }
        }

        // have we got a resource abort if we don't
        if (wrapper == null) {
            throw new ResourceExcessDemandException("Could not grow the pool. Pool:" + _poolName);
        }
        return wrapper;
    }

    private ResourceWrapper<T> getNextResource() {
        ResourceWrapper<T> nextAvailableResource = null;

        if (_availableResourcePool.size() > 0) {
            // Most-recent lending takes from the tail, where returns are appended. The default
            // takes from the head, giving least-recently-returned order.
            if (_lendMostRecentReturnedResource) {
                nextAvailableResource = _availableResourcePool.removeLast();
            } else {
                nextAvailableResource = _availableResourcePool.removeFirst();
            }
        }

        return nextAvailableResource;
    }

    public void returnResource(T resource, boolean isValid) {

        // resource is null - just exit
        if (resource == null) {
            LOGGER.info("trying to return a null object to the pool - no action necessary");
            return;
        }

        // While marked down, even valid returns are invalidated, so no resource goes back to the
        // available list.
        if (isValid && !_markedDown) {
            // the object is considered okay and the pool not in markdown situation - return the object to the pool
            returnResource(resource);
        } else {
            // the object is invalid
            invalidateResource(resource);
        }
    }

    public void returnResource(T resource) {

        synchronized (_blocker) {
            ResourceWrapper<T> wrapper = null;

            // resource is null - just exit
            if (resource == null) {
                LOGGER.warn("trying to return a null object to the pool - no action necessary");
                return;
            }

            // Only resources lent by this pool are found here. An unknown or already returned
            // resource is logged and otherwise ignored, so a double return has no further effect.
            wrapper = _borrowedResourcesTable.remove(resource);
            if (wrapper != null) {
                if (_poolStatus != null) {
                    ++_poolStatus._returnedCount;
                }

                // Don't save resources that need to be refreshed or are too old
                if (wrapper.isToRefreshState() || (_useAging && wrapper.isTooOld()))  {
                    if (_useAging && wrapper.isTooOld()) {
                        LOGGER.debug("Borrowed resource returned, and is too old, refreshing: " + wrapper.getState());
                        _poolStatus.oneMovedFromBorrowedToOldAged();
                    } else {
                        LOGGER.debug("Borrowed resource returned for refresh - state: " + wrapper.getState());
                        _poolStatus.oneMovedFromBorrowedToRefresh();
                    }
                    // Refresh-marked and old-aged resources are destroyed and one replacement is
                    // created, instead of going back to the list.
                    replaceResource(wrapper);
                } else {
                    // still valid & preferred
                    // put the object back into the available pool
                    long timeUsed = wrapper.setAvailableState(resource);
                    _availableResourcePool.add(wrapper);
                    _poolStatus.oneMovedFromBorrowedToAvailable(timeUsed);
                    // One waiter is enough, since only one resource went back.
                    _blocker.notify(); // wake up one thread waiting for a resource
                }
            } else {
                String objInfo = resource.getClass().getName() + "@" + resource.hashCode();
                LOGGER.warn("resource returned an object (" + objInfo + ") that has not been stored in the pool before");
            }
        }
    }

    private void manageAgingResources(long currentTime) {
        if (_useAging == false) {
            LOGGER.debug("Aging mechanism disabled");
            return;
        }

        // hide the old connections segment
        ArrayList<ResourceWrapper<T> > agedResources = new ArrayList<>();
        int euthanised = 0;
        int num2Euthanise = 0;

        // mark every resource that is too old
        synchronized (_allResourcesInPool) {
            // Counting also marks old resources as a side effect. The available list is then
            // filtered on that mark.
            for (ResourceWrapper r : _allResourcesInPool) {
                if (r != null && r.oldStateCheck(_maximumResourceAgeSeconds, currentTime)) {
                    ++num2Euthanise;
                }
            }
        }
        // --------------------------------------------

        // early check for old age resources
        if (num2Euthanise > 0) {
            LOGGER.debug("Prepare " + num2Euthanise + " resources for euthanisation");

            synchronized (_availableResourcePool) {
                // hide the old connections now
                ListIterator<ResourceWrapper<T> > l = _availableResourcePool.listIterator(0);

                // hide old age resources from the wrapper now from the pool
                while (l.hasNext()) {
                    // got an available free resource
                    ResourceWrapper<T> r = l.next();

                    if (r.isTooOld()) {
                        l.remove();
                        agedResources.add(r);
                    }
                }

                // replace the lost resources
                int cnt = agedResources.size();
                if (cnt > 0) {
                    // count those resources that are going to be euthanised and the add it to the average
                    LOGGER.debug("" + cnt + " resources in the available that need to be euthanised, and refreshed");

                    // record the number that we are going to euthanise
                    _poolStatus.manyMovedFromAvailableToOldAged(cnt);

                    // re-add these back into the pool
                    try {
                        // Replacements are created before the aged resources are destroyed, so
                        // capacity comes back first. The aged ones are already off the available
                        // list, so they take no room under the maximum.
                        addResourcesToAvailablePool(cnt);
                    } catch (ResourceCreationException e) {
                        LOGGER.warn("Could not create replacement resources during aging");
                    }
                }
            }

            // after the replacement now kill off the resources ...
            for (ResourceWrapper<T> r : agedResources) {
                if (r != null) {
                    synchronized (_allResourcesInPool) {
                        _allResourcesInPool.remove(r);
                    }
                    destroyPoolableResource(r.getResource());
                }
            }
        } else {
            LOGGER.debug("no resources need euthanisation");
        }
    }

    public void invalidateResource(T resource) {
        // use _blocker for synchronization
        synchronized (_blocker) {
            ResourceWrapper<T> wrapper = null;

            // resource is null - just exit
            if (resource == null) {
                return;
            }

            // retrieve the resource and put the
            // wrapper in the purge list for later
            // removal
            wrapper = _borrowedResourcesTable.remove(resource);

            if (wrapper != null) {
                // The resource is not destroyed here. It waits in the current invalid list until
                // the next vacuum run swaps the lists and destroys it.
                wrapper.setInvalidState();
                // add it to the invalid resource list ...
                _currentInvalidResourceList.add(wrapper);
                synchronized (_allResourcesInPool) {
                    _allResourcesInPool.remove(wrapper);
                }
                // finally move it from borrowed to invalid
                _poolStatus.oneMovedFromBorrowedToInvalid();
            } else {
                LOGGER.warn("The resource for invalidation did not have a ResourceWrapper");
            }

            // add a resource to the pool
            if (_replaceInvalidResources) {
                // A replacement is attempted even when the resource was unknown to the pool,
                // within the maximum.
                try {
                    addResourcesToAvailablePool(1);
                } catch (ResourceCreationException e) {
                    LOGGER.warn("Client resource creation failed.  Could not replace invalid resource");
                }
            }
        }
    }

    /**
     * This destroys the resource first, then drops it from the master set, then adds one
     * replacement. A failed creation is only logged and leaves the pool one smaller until
     * ensureMinimumResources tops it up.
     */
    private void replaceResource(ResourceWrapper<T> wrapper) {
        // the expectation here is that this is only called when we know
        // that the resource is no longer being used
        // destroy the physical resource first
        destroyPoolableResource(wrapper.getResource());

        // then do a data-structure cleanup, making sure that we guarantee a return
        synchronized (_allResourcesInPool) {
            _allResourcesInPool.remove(wrapper);
        }
        // add a resource to the pool
        try {
            addResourcesToAvailablePool(1);
        } catch (ResourceCreationException e) {
            LOGGER.warn("Resource creation failed when attempting to replace one.");
        }
    }

    public void refresh() throws ResourceCreationException {
        // don't try to muck around when the pool is in some other trance
        synchronized (_blocker) {
            // Borrows wait on _blocker while every available resource is destroyed and recreated.
            LOGGER.info("User has requested the the pool be refreshed: " + _poolName);

            // on refresh all resources are basically 'bad' and must be replaced
            // the number available resource to replace (those in the available pool)
            int availableResourcesDestroyed = 0;
            LOGGER.debug("Refreshing " + _allResourcesInPool.size() + " resources");

            // these need to be dealt with first - as they can easily be deleted
            // in 1 operation
            List<ResourceWrapper<T> > removeList = new ArrayList<>();
            
            // go through all resources and seperate them into 2 groups
            // 1) those that are not in use - we can just discard those
            // resources and create some more straight away
            // 2) those that ARE in use - these will need to be cycled out as well, but not until they have been returned
            // to the pool
            for (ResourceWrapper<T> wrapper : _allResourcesInPool) {
                LOGGER.debug("hashcode:status -- " + wrapper.hashCode() + ":" + wrapper.getState());
                if (wrapper.isAvailableState()) {
                    // add to list (dont remove while cycling through collection)
                    removeList.add(wrapper);

                    // destroy the physical resource first
                    destroyPoolableResource(wrapper.getResource());
                    // increase count of resources
                    ++availableResourcesDestroyed;
                } else {
                    // mark the resource wrapper for refresh
                    // and we'll replace it when we get the resource
                    // returned
                    wrapper.setToRefreshState();
                }
            }

            // drop all the destroyed available resources
            for (ResourceWrapper<T> wrapper : removeList) {
                synchronized (_allResourcesInPool) {
                    _allResourcesInPool.remove(wrapper);
                }
            }

            // clean up the available resources
            // remove them from the table and the list
            _poolStatus.manyMovedFromAvailableToRefresh(availableResourcesDestroyed);
            LOGGER.debug("Replacing " + availableResourcesDestroyed + " resources in available pool.  Borrowed resources will be replaced lazily");

            // The refill count is the size of the available list before clearing. A refresh during
            // markdown refills nothing, since creation is suspended.
            int availablePoolSize = _availableResourcePool.size();

            assert (availableResourcesDestroyed == availablePoolSize) : "number Resources destroyed does not agree with available pool size (" + availableResourcesDestroyed + " : " + availablePoolSize + ")";

            // empty the available list
            _availableResourcePool.clear();
            LOGGER.debug("Cleared available pool: contains " + _availableResourcePool.size() + " resources");

            // replace the resources that we've just dropped from the table
            // NOTE: we could try to refresh a borrowed resource, but not quite sure how we could possibly do this ...
            addResourcesToAvailablePool(availablePoolSize);
            LOGGER.debug("Refreshed " + availablePoolSize + " available resources");
        }

    }

    private void ensureMinimumResources() {
        if (_demandFill) {
            LOGGER.debug("Demand fill mode ... no attempt to top up the pool will be made");
            return;
        }

        if (_markedDown) {
            LOGGER.debug("Pool currently in markdown mode ... no attempt to top up the pool will be made");
            return;
        }

        // the total number of resources in the pool includes all the ones in the available list
        // and also the ones in the borrowed resource table
        int resourceDeficit = _minimumManagedResources - (_availableResourcePool.size() + _borrowedResourcesTable.size());
        // With minimum 10, 3 available and 4 lent, the deficit is 3. At or above the minimum
        // nothing is added.
        if (resourceDeficit > 0) {
            LOGGER.debug("Pool:" + _poolName + " below minimum (by " + resourceDeficit + ") resources - will try to top up");

            try {
                addResourcesToAvailablePool(resourceDeficit);
            } catch (ResourceCreationException e) {
                LOGGER.warn("Still could not grow the pool back to minimum size");
            }
        }
    }
    
    private void destroyPoolableResource(T resource) {
        // The executor path needs both switches on. There the caller waits up to the per-pool
        // timeout. On timeout or failure the task is cancelled with interruption, a warning is
        // logged, and nothing is thrown. On the direct path any exception from the factory reaches
        // the caller.
        if(enableResourceManagementOnSeparateThreadFeature.get() 
                && shouldDestroyResourceOnSeparateThread.get())
        {
            Future<Boolean> resourceFuture = null;
            try
            {
                resourceFuture = _destroyResourceExecutorService.submit(new DestroyResourcePoolWrapper(_resourceFactory, resource));
                //fetch the destroyed Resource from the future.
                Boolean destroyed = resourceFuture.get(destroyResourceTimeoutProperty.get(), TimeUnit.MILLISECONDS);
                
                if(!destroyed)
                {
                    LOGGER.warn("DestroyPoolableResource was not succesful for pool:" + _poolName );
                }
            }
            catch (InterruptedException e)
            {
                LOGGER.warn("InterruptedException while destroying Resource for Pool:" + _poolName, e);
                resourceFuture.cancel(true);
            }
            catch (ExecutionException e)
            {
                LOGGER.warn("ExecutionException while destroying Resource for Pool:" + _poolName, e);
                resourceFuture.cancel(true);
            }
            catch (TimeoutException e)
            {
                Counter.increment(RESOURCE_DESTRUCTION_TIMED_OUT_COUNTER_NAME);
                LOGGER.warn("TimeoutException while destroying Resource for Pool:" + _poolName, e);
                resourceFuture.cancel(true);
            }
        }
        else{        
            _resourceFactory.destroyPoolableResource(resource);
        }
    }

    @Override
    public int getUpTime() {
        // The result is in whole seconds since construction.
        return (int) ((System.currentTimeMillis() - _creationTimeStamp) / 1000L);
    }

    /* ----------------------------------------------------------------------- */
    /* ------------------------------- user run time parameter settings ------- */
    /* ----------------------------------------------------------------------- */
    private void setPoolBoundaries(boolean demandFill, int initial, int min, int max) {
        int initialResources;
        if (demandFill) {
            LOGGER.debug("Demand filling is operational, overriding user set initial resources, and setting it to 0");
            initialResources = 0;
        } else {
            // Initial is clamped to min and max before those are validated or swapped. Initial 0
            // with min 2 and max 10 gives 2, and initial 50 gives 10. Initial 30 with min 50 and
            // max 20 gives 50, which fits once the two are swapped.
            initialResources = setInitialNumberResources(initial, min, max);
        }
        _maximumManagedResources = setMaximumManagedResources(max);
        _minimumManagedResources = setMinimumManagedResources(min);
        _initialNumberAvailableResources = initialResources;
    }

    public int getMaximumManagedResources() {
        return _maximumManagedResources;
    }

    private int setMaximumManagedResources(int maxActive) {
        // A negative maximum, or one above 10000, becomes 10000. A maximum of 0 is accepted and
        // prevents any resource from being created.
        if (maxActive < 0) {
            LOGGER.warn("Attempt to set the maximum pool size to: " + maxActive);
            maxActive = MAX_RESOURCES;
        } else if (maxActive > MAX_RESOURCES) {
            LOGGER.warn("Attempt to set pool above maximum allowable resource count. Fixing max to: " + MAX_RESOURCES);
            maxActive = MAX_RESOURCES;
        }
        LOGGER.debug("Maximum number of resources in the pool set to: " + maxActive + " of a possible " + MAX_RESOURCES);
        return maxActive;
    }

    public int getMinimumManagedResources() {
        return _minimumManagedResources;
    }

    private int setMinimumManagedResources(int minActive) {
        if (minActive < 0) {
            LOGGER.warn("Minimum number of resources set less than zero.");
            minActive = MIN_RESOURCES;
        }
        LOGGER.debug("Minimum number of resources in the pool set to: " + minActive);
        return minActive;
    }

    /* --------------------------- initial number of resources ---------------------------- */
    private int setInitialNumberResources(int initialNumber, int minimumResources, int maximumResources) {
        int initial;
        // make sure that we don't get negative resource pools
        if (initialNumber < minimumResources) {
            initial = minimumResources;
        } else if (initialNumber > maximumResources) {
            initial = maximumResources;
        } else {
            initial = initialNumber;
        }
        LOGGER.debug("Initial number of resources in the pool set to: " + initial);
        return initial;
    }

    public int getMinimumIdleTime() {
        return (_minimumIdleTime);
    }

    public void setMinimumIdleTime(int minIdleTimeSecs) {
        // A negative value leaves the previous time unchanged, 30 seconds by default.
        if (minIdleTimeSecs < 0) {
            return;
        }
        _minimumIdleTime = minIdleTimeSecs;
        LOGGER.debug("Minimum idle time (seconds) set to: " + _minimumIdleTime);
    }

    private void setDemandBasedFilling(boolean b) {
        _demandFill = b;
        LOGGER.debug("Demand based filling is " + (b ? "ON" : "OFF"));
    }

    private void enableIdleResourceManagement() {
        _useIdleResourceManagement = true;
    }

    private void disableIdleResourceManagement() {
        _useIdleResourceManagement = false;
    }

    public void setIdleResourceManagementStrategy(int iRM) {
        // Only 0, 1 and 2 are accepted. Anything else keeps the current strategy, which is evict
        // by default.
        if (iRM < IDLE_RESOURCES_IGNORE || iRM > IDLE_RESOURCES_PARAMETER_EXTENT) {
            return;
        }
        _idleResourceManagementStrategy = iRM;
    }

    public int getIdleResourceManagementStrategy() {
        return (_idleResourceManagementStrategy);
    }

    public void setUseDecayedEviction(boolean useIt) {
        _useDecayedEviction = useIt;
        LOGGER.debug("The pool is " + ((useIt == false) ? "not" : "") + " using decayed eviction for idle resources.");
    }
    
    public boolean isDecayedEvictionOn() {
        return (_useDecayedEviction);
    }

    /* --------------------------------------------------------------------------------- */
    public boolean isMarkedDown() {
        return (_markedDown);
    }

    public void setRetryBeforeGrow(boolean rb4g) {
        _waitForReturnBeforeGrow = rb4g;
        LOGGER.debug("Wait before grow is: " + (_waitForReturnBeforeGrow ? "ON" : "OFF"));
    }

    public void setReplaceOnBorrowIfIdleTooLong(boolean rif) {
        _replaceOnBorrowIfIdleTooLong = rif;
        LOGGER.debug("Will the pool attempt to replace idle resources on borrow?: " + (_replaceOnBorrowIfIdleTooLong ? "ON" : "OFF"));
    }
    
    public boolean isReplaceOnBorrowIfIdleTooLongSet() {
        return (_replaceOnBorrowIfIdleTooLong);
    }

    // --------------------------- borrowing mechanisms
    public void setBorrowRetryOn(boolean retry) {
        _resourceBorrowRetry = retry;
        LOGGER.debug("Borrow retry is: " + (_resourceBorrowRetry ? "ON" : "OFF"));
    }

    public boolean isBorrowRetryOn() {
        return (_resourceBorrowRetry);
    }

    public void setReplaceInvalidResourcesSwitch(boolean b) {
        _replaceInvalidResources = b;
        LOGGER.debug("Replace invalid resources  is: " + (_replaceInvalidResources ? "ON" : "OFF"));
    }

    public boolean isReplaceInvalidResourcesOn() {
        return _replaceInvalidResources;
    }

    /* ----------------------------------------------------------------- */
    // Aging
    public void setAgingSwitch(boolean b) {
        _useAging = b;
        LOGGER.debug("Aging resources mechanism is: " + (_useAging ? "ON" : "OFF"));
    }
    
    public boolean isAgingOn() {
        return _useAging;
    }
    
    public void setMaximumAge(int ageSecs) {
        // Ages below 15 minutes are raised to 900 seconds. The 0 passed when aging is switched off
        // therefore also becomes 900.
        if (ageSecs < DEFAULT_MAX_RESOURCE_AGE_SECONDS) {
            LOGGER.warn("User specified age is too short (" + ageSecs + " secs)");
            ageSecs = DEFAULT_MAX_RESOURCE_AGE_SECONDS;
        }
        LOGGER.debug("Setting old age limit to " + ageSecs + " secs");
        _maximumResourceAgeSeconds = ageSecs;
    }

    // ------------------- maximum number of retries before growing the pool ------------
    public void setNumberOfBorrowRetries(int num) {
        // Zero is allowed and disables waiting even when retry is on.
        if (num >= 0) {
            _resourceBorrowMaxRetries = num;
        } else {
            LOGGER.warn("Number of borrow retries cannot be less than zero.  Setting to default: " + DEFAULT_MAX_BORROW_RETRIES);
            _resourceBorrowMaxRetries = DEFAULT_MAX_BORROW_RETRIES;
        }
        LOGGER.debug("The number of borrow retries permited is: " + _resourceBorrowMaxRetries);
    }
    
    public int getNumberOfBorrowRetries() {
        return _resourceBorrowMaxRetries;
    }

    // -------------------------- sleep time before a borrow retry ----------------------
    public void setBorrowInitialWaitMillis(long period) {
        // Any value of 1 ms or more is kept. Below that, the 20 ms default is used.
        if (period >= 1L) {
            _resourceBorrowInitialWaitMillis = period;
        } else {
            LOGGER.warn("attempt to set the initial wait period below the minimum of " + DEFAULT_MIN_BORROW_WAIT_MILLIS +
                            " msecs.\nSetting to this default value");
            _resourceBorrowInitialWaitMillis = DEFAULT_MIN_BORROW_WAIT_MILLIS;
        }
        LOGGER.debug("The initial wait period (msecs) for a resource is: " + _resourceBorrowInitialWaitMillis);
    }

    public long getBorrowInitialWaitMillis() {
        return _resourceBorrowInitialWaitMillis;
    }

    // ---------------------------- falloff on subsequent retries
    public void setBorrowWaitFactor(double factor) {
        // A factor below 1.0 shortens each wait: 20 ms with 0.5 gives 20, 10 and 5 ms. A factor of
        // 1.0 keeps every wait the same.
        if (factor > 0.0) {
            _resourceBorrowWaitFactor = factor;
        } else {
            LOGGER.warn("Can't have a borrow wait factor less than or equal to 0.0");
            _resourceBorrowWaitFactor = DEFAULT_BORROW_WAIT_FACTOR;
        }
        LOGGER.debug("The wait retry factor is: " + _resourceBorrowWaitFactor);
    }

    public double getBorrowWaitFactor() {
        return _resourceBorrowWaitFactor;
    }

    public void setLendMostRecentReturnedResource(boolean val) {
        _lendMostRecentReturnedResource = val;
        LOGGER.debug("The pool will lend the " + (_lendMostRecentReturnedResource ? "most" : "least") + " recently returned resource");
    }

    public boolean getLendMostRecentReturnedResource() {
        return _lendMostRecentReturnedResource;
    }

    /* ----------------------------------------------------------------------- */
    /* -------------------------- String representation of the pool ---------- */
    /* ----------------------------------------------------------------------- */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\n------------------- ResourcePool --------------------------\n");
        sb.append("_poolName:                         " + _poolName + "\n");
        sb.append("_maximumManagedResources:          " + _maximumManagedResources + "\n");
        sb.append("_minimumManagedResources:          " + _minimumManagedResources + "\n");
        sb.append("_waitForReturnBeforeGrow:          " + _waitForReturnBeforeGrow + "\n");
        sb.append("_resourceBorrowRetry:              " + _resourceBorrowRetry + "\n");
        sb.append("_resourceBorrowMaxRetries:         " + _resourceBorrowMaxRetries + "\n");
        sb.append("_resourceBorrowInitialWaitMillis:  " + _resourceBorrowInitialWaitMillis + "\n");
        sb.append("_resourceBorrowWaitFactor:         " + _resourceBorrowWaitFactor + "\n");
        sb.append("_permitAutomaticPoolGrowth:        " + _permitAutomaticPoolGrowth + "\n");
        sb.append("_initialNumberAvailableResources:  " + _initialNumberAvailableResources + "\n");
        if (_useIdleResourceManagement) {
            sb.append("_useIdleResourceManagement:        ON\n");
            sb.append("_minimumIdleTime:                  " + _minimumIdleTime + "\n");
            sb.append("_idleResourceManagementStrategy:   " + _idleResourceManagementStrategy + "\n");
        } else {
            sb.append("_useIdleResourceManagement:        OFF\n");
        }
        if (_useAging) {
            sb.append("_useAging:                         ON\n");
            sb.append("_maximumResourceAgeSeconds:        " + _maximumResourceAgeSeconds + "\n");
        } else {
            sb.append("_useAging:                         OFF\n");
        }
        sb.append("_replaceOnBorrowIfIdleTooLong:     " + _replaceOnBorrowIfIdleTooLong + "\n");

        sb.append("_creationTimeStamp:                " + _creationTimeStamp + "\n");
        sb.append("getUpTime() (seconds):             " + getUpTime() + "\n");
        sb.append(_poolName + ".ResourcePool.CreateResourceOnSeparateThread" + " is currently set to:" + shouldCreateResourceOnSeparateThread.get());
        sb.append(_poolName + ".ResourcePool.DestroyResourceOnSeparateThread" + " is currently set to:" + shouldDestroyResourceOnSeparateThread.get());
        sb.append("-----------------------------------------------------------\n");
        return (sb.toString());
    }

    /* ----------------------------------------------------------------------- */
    /* ------------------------------- initialise the tables ----------------- */
    /* ----------------------------------------------------------------------- */
    private synchronized void initialiseDataStructures() {
        _allResourcesInPool = new HashSet<>();
        _availableResourcePool = new LinkedList<>();
        _borrowedResourcesTable = new WeakHashMap<>();
        /*
         * there are 2 list (A and B) of the invalid resources.  The current placement
		 * will be 'A', which will be swapped with 'B' after the purge function has
		 * been run.  The list that isn't being used will be the list that gets
		 * purged (when appropriate)
		 *
		 */
        _invalidResourceListA = new ArrayList<>();
        _invalidResourceListB = new ArrayList<>();
        // the wrapper is initially assigned to A by default
        _currentInvalidResourceList = _invalidResourceListA;
        _evictableResourceList = new ArrayList<>();
    }

    /* ---------------------------------------------------------------------- */
    /* --------------------------- resource creation ------------------------ */
    /* ---------------------------------------------------------------------- */
    private void createInitialAvailableResources() throws ResourceCreationException {
        if (_demandFill) {
            LOGGER.debug("No resources added to the pool on create. User has chosen to demand fill.");
            // In demand fill the pool starts empty and grows on borrow.
            _initialNumberAvailableResources = 0;
            return;
        }

        synchronized (_blocker) {
            LOGGER.debug("creating " + _initialNumberAvailableResources + " resources for the available pool ...");
            // create the initial number of resources
            try {
                addResourcesToAvailablePool(_initialNumberAvailableResources);
            } catch (ResourceCreationException e) {
                ResourceCreationException ex = new ResourceCreationException("Initial fill failed due to client error. Pool:" + _poolName);
                ex.initCause(e);
                LOGGER.warn("Could not add initial connections because client could not create them.  Starting with empty pool");
                throw ex;
            }
            LOGGER.debug("created " + _initialNumberAvailableResources + " initial resources");
        }
    }

    private void createPoolGrowthManager(TypedProperties properties)  throws PoolGrowerClassLoadException {
        if (properties == null) {
            throw new PoolGrowerClassLoadException("No properties specified. Pool:" + _poolName);
        }

        _poolGrowthStrategyName = properties.getProperty("ResourcePool.growthStrategy.name");
        if (_poolGrowthStrategyName == null) {
            throw new PoolGrowerClassLoadException("no growth strategy specified in the properties file. Pool:" + _poolName);
        }

        Class poolGrowerClass = null;
        PoolGrower poolGrower = null;
        try {
            // The class is loaded by name and needs an accessible no-argument constructor and the
            // PoolGrower type. Any failure surfaces as PoolGrowerClassLoadException.
            poolGrowerClass = Class.forName(_poolGrowthStrategyName);
            poolGrower = (PoolGrower) poolGrowerClass.newInstance();
            poolGrower.setProperties(properties);
            // Retrieve config
            String config = poolGrower.getConfig();
            LOGGER.debug("Successfully loaded pool growth manager: " + _poolGrowthStrategyName + "\n" + config);

        } catch (ClassNotFoundException e) {
            throw new PoolGrowerClassLoadException("Cannot load strategy class: " + _poolGrowthStrategyName + ". Pool:" + _poolName);
        } catch (Exception e) {
            throw new PoolGrowerClassLoadException("Problem instantiating the PoolGrower class. Pool:" + _poolName);
        }

        // now we have the pool grower we had better tell it the pool settings
        poolGrower.setMaximumPoolSize(getMaximumManagedResources());
        poolGrower.setMinimumPoolSize(getMinimumManagedResources());
        poolGrower.setProperties(properties);
        // this is the new pool grower
        _poolGrower = poolGrower;
    }

    private void addResourcesToAvailablePool(int requestedNumberOfResourcesToAdd) throws ResourceCreationException {
        // While marked down nothing is created. Replacements for invalid, aged or refreshed
        // resources are therefore skipped until the pool is marked up and topped up.
        if (_markedDown) {
            LOGGER.info("ResourcePool is currently marked down - can not add resources now");
            // don't allow these things to happen if the pool is in the mark down situation
            return;
        }

        T newResource = null;
        int newResourceCount = 0;
        int maxResourcesWeCanAdd = 0;

        // this is a total resources count!  i.e. both available and borrowed
        maxResourcesWeCanAdd = _maximumManagedResources - getTotalResources();

        // adjust the number we can add
        if (requestedNumberOfResourcesToAdd > maxResourcesWeCanAdd) {
            // The request is capped at the room left under the maximum. For example, a maximum of
            // 10 with 4 available and 5 lent allows 1, whatever the request. Wrappers waiting for
            // purge after invalidation are in neither collection and take no room. A zero or
            // negative cap skips the loop, and nothing is created.
            requestedNumberOfResourcesToAdd = maxResourcesWeCanAdd;
        }

        // Resources created before a failure stay in the pool, and the finally block still records
        // them and wakes every waiting borrower. A request for 5 that fails on the fourth leaves 3
        // added and throws.
        try {
            int i = 0;
            /*
             * The loop is inside a try with a finally so that the pool status is always
             * updated with the number of resources actually added, even when creation fails.
			 */
            while (i < requestedNumberOfResourcesToAdd) {
                // Both the global feature switch and this pool's switch must be on to create on
                // the executor. Otherwise the factory runs on the calling thread with no time
                // limit.
                if(enableResourceManagementOnSeparateThreadFeature.get()
                        && shouldCreateResourceOnSeparateThread.get())
                {   
                    Future<T> resourceFuture = null;
                    try
                    {
                        resourceFuture = _createResourceExecutorService.submit(new CreateResourcePoolWrapper(_resourceFactory));
                        // This waits at most the per-pool timeout. On timeout the counter is
                        // bumped, the task is cancelled with interruption, and the whole fill
                        // fails.
                        newResource = resourceFuture.get(createResourceTimeoutProperty.get(), TimeUnit.MILLISECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        LOGGER.warn("InterruptedException while creating Resource for Pool:" + _poolName, e);
                        resourceFuture.cancel(true);
                        throw new ResourceCreationException("client provided a null resource for pooling. Pool:" + _poolName, e);
                    }
                    catch (ExecutionException e)
                    {
                        LOGGER.warn("ExecutionException while creating Resource for Pool:" + _poolName, e);
                        resourceFuture.cancel(true);
                        throw new ResourceCreationException("client provided a null resource for pooling. Pool:" + _poolName, e);
                    }
                    catch (TimeoutException e)
                    {
                        Counter.increment(RESOURCE_CREATION_TIMED_OUT_COUNTER_NAME);
                        LOGGER.warn("TimeoutException while creating Resource for Pool:" + _poolName, e);
                        resourceFuture.cancel(true);
                        throw new ResourceCreationException("client provided a null resource for pooling. Pool:" + _poolName, e);
                    }
                }
                else
                {
                    newResource = _resourceFactory.createPoolableResource();
                }
                if (newResource == null) {
                    throw new ResourceCreationException("client provided a null resource for pooling. Pool:" + _poolName);
                }
                // create the wrapper
                // wrap the resource and then add it
                ResourceWrapper<T> wrapper = new ResourceWrapper<>(newResource);
                // set the wrappers initial state
                wrapper.setAvailableState(newResource);

                // New wrappers are appended at the tail. With least-recently-returned lending,
                // they are lent after the resources already waiting.
                _availableResourcePool.add(wrapper);

                /*
                 * NOTE: surround only the table accesses with the _allResourcesInPool - the hope is that removing
				 * the entire resource from the available pool is done in a 'lesser-block' period.
				 */
                synchronized (_allResourcesInPool) {
                    _allResourcesInPool.add(wrapper);
                    ++newResourceCount;
                    ++i;
                }
            }
        } catch (ResourceCreationException e) {
            ResourceCreationException ex = new ResourceCreationException("Could not create a poolable resource because of client failure. Pool:" + _poolName);
            ex.initCause(e);
            LOGGER.warn("Could not create a poolable resource because of client failure");
            throw ex;
        } finally {
            // one or more resources were added to the pool
            _poolStatus.addManyAvailableResources(newResourceCount);

            // wake up the threads (if any) to retry searching for the resource
            _blocker.notifyAll();
        }
    }

    private int evictIdleResources(long currentTime) {
        // need minimum idle time here as well
        int minimumIdleTimeThreshold = _minimumIdleTime;
        int evictionCount = 0;
        int evictableCount = 0;
        ListIterator<ResourceWrapper<T> > lit = null;

        // The walk starts at the head, the least recently returned end. It stops once available
        // plus lent drops to the minimum, and each removal shrinks that total. With minimum 5, 3
        // lent and 6 available all idle, 4 are evicted.
        lit = _availableResourcePool.listIterator(0);

        // simple pool evition scheme
        // iterate through the available list and evict resources whose
        // idle time is greater than the eviction time out, while the
        // pool stays above its minimum size
        while (lit.hasNext() && (getTotalResources() > _minimumManagedResources)) {
            ResourceWrapper<T> wrapper = lit.next();
            if (wrapper.isExceedMinIdleTimeLimit(minimumIdleTimeThreshold, currentTime)) {
                // use decay - just evict every other resource
                if (_useDecayedEviction == false || (evictableCount % 2) == 0) {
                    // With decayed eviction only every other eligible resource goes. Of 5 idle
                    // ones the 1st, 3rd and 5th are evicted, and the others wait for a later run.
                    wrapper.setIdleState();
                    _evictableResourceList.add(wrapper);
                    ++evictionCount;
                    lit.remove();
                }
                ++evictableCount;
            }
        }
        // update the status
        _poolStatus.manyMovedFromAvailableToEvicted(evictionCount);
        if (evictionCount > 0) {
            for (Iterator<ResourceWrapper<T> > iterator = _evictableResourceList.iterator(); iterator.hasNext();) {
                ResourceWrapper<T> wrapper = iterator.next();

                if (wrapper != null) {
                    // Evicted resources leave the master set and are destroyed in this same run.
                    // The list is cleared afterwards, so nothing is destroyed twice.
                    wrapper.setInvalidState();
                    synchronized (_allResourcesInPool) {
                        _allResourcesInPool.remove(wrapper);
                    }
                    LOGGER.debug("evicting resource: " + wrapper.getResource().hashCode());
                    destroyPoolableResource(wrapper.getResource());
                }
            }

            _evictableResourceList.clear();
            LOGGER.debug("Evicted " + evictionCount + " idle resources");
        } else {
            LOGGER.debug("No resources to evict");
        }

        return (evictionCount);
    }

    private int getTotalResources() {
        // available plus borrowed resources
        return (_availableResourcePool.size() + _borrowedResourcesTable.size());
    }

    private boolean growAvailablePool() throws ResourceCreationException {
        // ensure that the pool doesn't have more resources
        int currentPoolSize = getTotalResources();
        // The grower picks the target total from the current total and the maximum. A target at or
        // below the current size means no growth, and false is returned.
        int newPoolSize = _poolGrower.getNewPoolSize(currentPoolSize, _maximumManagedResources);

        // do we need to add any resources
        int additionalResources = newPoolSize - currentPoolSize;
        if (additionalResources > 0) {
            LOGGER.debug("Attempting to grow pool by " + additionalResources + " resources");

            try {
                addResourcesToAvailablePool(additionalResources);
                // leave demand fill mode once the pool has reached the minimum size
                if (_demandFill && (newPoolSize >= _minimumManagedResources)) {
                    // Demand fill ends once a grow target reaches the minimum. From then on the
                    // vacuum keeps the pool topped up to it.
                    LOGGER.debug("Demand fill pool has grown past the user-set minimum size.  Turning demand fill mode off");
                    _demandFill = false;
                }
                return true;
            } catch (ResourceCreationException e) {
                ResourceCreationException ex = new ResourceCreationException("Could not grow the pool. Client failure. Pool:" + _poolName);
                ex.initCause(e);
                LOGGER.warn("Could not grow the pool since the client failed to provide any resources");
                throw ex;
            }
        }
        return false;
    }

    // refreshing idle resources is not implemented; nothing is refreshed
    private int refreshIdleResources() {
        return (0);
    }

    /***************************************************************************
     * *************************************************************************
     * Load object configuration properties for the pool
     * <p>
     * *************************************************************************
     * ***************************************************************************
     */
    private TypedProperties getProperties(String nameSpace, Properties props) {
        return (filterNamespace(nameSpace, props));
    }

    private TypedProperties getProperties(String nameSpace, String path)
            throws IOException {
        LOGGER.info("Loading properties from " + path + ", using name space: -->" + nameSpace + "<--");

        FileInputStream f = null;
        TypedProperties properties = null;
        try {
            f = new FileInputStream(path);
            properties = new TypedProperties();
            properties.load(f);
        } catch (IOException e) {
            IOException ex = new IOException("cannot load content from properties file " + path);
            ex.initCause(e);
            throw ex;
        } finally {
            // The stream is closed even when loading fails. A failure is rethrown as an
            // IOException naming the file.
            if (f != null) {
                f.close();
            }
        }

        properties = filterNamespace(nameSpace, properties);
        return (properties);
    }

	private TypedProperties filterNamespace(String nameSpace,
			Properties properties) {
		// With no namespace every property is kept as is.
		if (nameSpace == null || nameSpace.equals("")) {
			return (new TypedProperties(properties));
		}

		LOGGER.debug("Looking for properties whose name space is: " + nameSpace);

		TypedProperties p = new TypedProperties();
		Enumeration enumn = properties.propertyNames();
		String namespaceRE = "^" + nameSpace + "\\.";
		String prefixRE = "^" + nameSpace + "." + PROPERTY_PREFIX + ".*$";
		while (enumn.hasMoreElements()) {
			String originalPropName = (String) enumn.nextElement();

			// Only names of the form namespace, dot, ResourcePool... are kept, with the namespace
			// stripped. For example, web.ResourcePool.borrow.maxNumberOfRetries becomes
			// ResourcePool.borrow.maxNumberOfRetries, and all other names are dropped.
			if (originalPropName.matches(prefixRE)) {
				String newName = originalPropName.replaceFirst(namespaceRE, "");
				LOGGER.debug("property conversion: " + originalPropName + " -> "
								+ newName);
				p.put(newName, properties.get(originalPropName));
			}
		}

		return (p);
	}

    private void configureResourcePool(String poolName, TypedProperties properties) {
        // Counter names are made per pool here, replacing the values the fields started with.
        RESOURCE_CREATION_TIMED_OUT_COUNTER_NAME = "ResourcePool-CreationTimedout-poolname-" + poolName;
        RESOURCE_DESTRUCTION_TIMED_OUT_COUNTER_NAME = "ResourcePool-DestructionTimedout-poolname-" + poolName;
        // demand fill
        setDemandBasedFilling(properties.getBooleanProperty("ResourcePool.initial.DemandFill", false));

        setPoolBoundaries(_demandFill, properties.getIntProperty("ResourcePool.initial.numberActiveResources"),
                properties.getIntProperty("ResourcePool.boundaries.minManagedResources", MIN_RESOURCES),
                properties.getIntProperty("ResourcePool.boundaries.maxManagedResources", MAX_RESOURCES));

        // make sure that the max cannot be less than the min - swap them if necessary
        checkMaxMinResources();

        // support for idle resource management
        if (properties.getBooleanProperty("ResourcePool.idle.useIdleResourceManagement", true)) {
            enableIdleResourceManagement();

            setMinimumIdleTime(properties.getIntProperty("ResourcePool.idle.minIdleTimeSecs"));

            setIdleResourceManagementStrategy(properties.getIntProperty("ResourcePool.idle.idleManagement"));

            if (getIdleResourceManagementStrategy() == IDLE_RESOURCES_EVICT) {
                setUseDecayedEviction(properties.getBooleanProperty("ResourcePool.idle.evict.useDecayedEviction"));
            }
        } else {
            disableIdleResourceManagement();
        }

        // borrow wait section
        setReplaceOnBorrowIfIdleTooLong(properties.getBooleanProperty("ResourcePool.borrow.replaceIfIdleTooLong", false));
        setRetryBeforeGrow(properties.getBooleanProperty("ResourcePool.borrow.retryBeforeAttemptToGrow", true));
        setBorrowRetryOn(properties.getBooleanProperty("ResourcePool.borrow.retryWhenNoResourcesAvailable", false));
        setNumberOfBorrowRetries(properties.getIntProperty("ResourcePool.borrow.maxNumberOfRetries"));
        setBorrowInitialWaitMillis(properties.getLongProperty("ResourcePool.borrow.retryInitialWaitMillis"));
        setBorrowWaitFactor(properties.getDoubleProperty("ResourcePool.borrow.subsequentRetryAdjustmentFactor"));

        // resource borrow
        setLendMostRecentReturnedResource(properties.getBooleanProperty("ResourcePool.borrow.lendMostRecentlyReturnedResource"));

        setReplaceInvalidResourcesSwitch(properties.getBooleanProperty("ResourcePool.invalid.replaceInvalidImmediately"));

        // use aging control - or just one or the other
        if (isReplaceOnBorrowIfIdleTooLongSet()) {
            // if this is the case - give up on aging or else we will get double replacement
            setAgingSwitch(false);
            setMaximumAge(0);
        } else {
            setAgingSwitch(properties.getBooleanProperty("ResourcePool.aging.EnableResourceAging", true));
            setMaximumAge(properties.getIntProperty("ResourcePool.aging.MaximumAgeInSeconds", DEFAULT_MAX_RESOURCE_AGE_SECONDS));
        }

        //CreatePoolableResource&DestroyResource Using a seperate thread respecting Timeouts property section
        final boolean defaultShouldCreateResourceOnSeparateThread = properties.getBooleanProperty(
            PROPERTY_PREFIX + ".CreateResourceOnSeparateThread", true);
        final boolean defaultShouldDestroyResourceOnSeparateThread = properties.getBooleanProperty(
            PROPERTY_PREFIX + ".DestroyResourceOnSeparateThread", true);
        // Each property defaults to the global FastProperty value read at this moment.
        final int defaultCreateResourceTimeoutProperty = properties.getIntProperty(
            PROPERTY_PREFIX + ".CreateResourceTimeout", createResourceTimeoutProperty.get());
        final int defaultDestroyResourceTimeoutProperty = properties.getIntProperty(
            PROPERTY_PREFIX + ".DestroyResourceTimeout", destroyResourceTimeoutProperty.get());
        
        // These are per-pool dynamic switches named after the pool. The values from the properties
        // become their defaults. The JMX create and destroy methods change them at run time by
        // setting the same names.
        shouldCreateResourceOnSeparateThread = new FastProperty.BooleanProperty(
            _poolName + ".ResourcePool.CreateResourceOnSeparateThread", defaultShouldCreateResourceOnSeparateThread);
        shouldDestroyResourceOnSeparateThread = new FastProperty.BooleanProperty(
            _poolName + ".ResourcePool.DestroyResourceOnSeparateThread",defaultShouldDestroyResourceOnSeparateThread);
        createResourceTimeoutProperty = new FastProperty.IntProperty(
            _poolName + ".ResourcePool.CreateResourceTimeout", defaultCreateResourceTimeoutProperty);
        destroyResourceTimeoutProperty = new FastProperty.IntProperty(
            _poolName + ".ResourcePool.DestroyResourceTimeout", defaultDestroyResourceTimeoutProperty);
        
    	// Each executor has one core thread and can grow to the global maximum. With a bounded
    	// LinkedBlockingQueue, extra threads start only once the queue is full. The keep-alive
    	// reuses the timeout in milliseconds. The queue capacity is the raw maxManagedResources
    	// property.
    	_createResourceExecutorService = new ThreadPoolExecutor(1, s_createResourcePoolThreadMax.get(), 
    	        createResourceTimeoutProperty.get(), TimeUnit.MILLISECONDS, 
    	        new LinkedBlockingQueue<Runnable>(properties.getIntProperty("ResourcePool.boundaries.maxManagedResources", MAX_RESOURCES)),
    	        new ResourcePoolThreadFactory("CreateResourceOnSeparateThreadPool-" + _poolName));
    	_destroyResourceExecutorService = new ThreadPoolExecutor(1, s_destroyResourcePoolThreadMax.get(), 
    	        destroyResourceTimeoutProperty.get(), TimeUnit.MILLISECONDS, 
    	        new LinkedBlockingQueue<Runnable>(properties.getIntProperty("ResourcePool.boundaries.maxManagedResources", MAX_RESOURCES)),
    	        new ResourcePoolThreadFactory("DestroyResourceOnSeparateThreadPool-" + _poolName));

        String newline = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append(PROPERTY_PREFIX + ".EnableResourceManagementOnSeparateThreadFeature is currently set to:" + enableResourceManagementOnSeparateThreadFeature.get() + newline);
        sb.append(_poolName + ".ResourcePool.CreateResourceOnSeparateThread" 
                + " is currently set to:" + shouldCreateResourceOnSeparateThread.get() + newline);
        sb.append(_poolName + ".ResourcePool.DestroyResourceOnSeparateThread" 
                + " is currently set to:" + shouldDestroyResourceOnSeparateThread.get() + newline);
        sb.append(_poolName + ".ResourcePool.CreateResourceTimeout" 
                + " is currently set to:" + defaultCreateResourceTimeoutProperty + " msecs" + newline);
        sb.append(_poolName + ".ResourcePool.DestroyResourceTimeout" 
                + " is currently set to:" + defaultDestroyResourceTimeoutProperty + " msecs" + newline);
        LOGGER.debug(sb.toString());
        LOGGER.debug(toString());
    }

    // swap the minimum and maximum (XOR swap) if the minimum is greater than the maximum
    private void checkMaxMinResources() {
        if (_minimumManagedResources > _maximumManagedResources) {
            // This is an XOR swap: min 50 and max 20 become min 20 and max 50. It relies on the
            // two being different fields, and equal values never reach it.
            _minimumManagedResources ^= _maximumManagedResources;
            _maximumManagedResources ^= _minimumManagedResources;
            _minimumManagedResources ^= _maximumManagedResources;
        }
    }

    /* ------------------------------------------------------------------------- */
    /* --------------------------- pool maintenance tasks ---------------------- */
    /* ------------------------------------------------------------------------- */
    private void manageIdleResources(long currentTime) {
        if (_useIdleResourceManagement == false) {
            LOGGER.debug("Idle resource management mechanism disabled");
            return;
        }

        switch (_idleResourceManagementStrategy) {
            case IDLE_RESOURCES_IGNORE:
                // do nothing
                break;

            case IDLE_RESOURCES_REFRESH:
                refreshIdleResources();
                break;

            case IDLE_RESOURCES_EVICT:
                evictIdleResources(currentTime);
                break;
        }
    }

    // The invalidResources lists contain all the resources that have
    // been returned to the pool as invalid.   This method switches
    // the active list and purges the previously active one.
    private int purgeInvalidResourceList() {
        ArrayList<ResourceWrapper<T> > nextList = null;
        ArrayList<ResourceWrapper<T> > oldList = null;

        if (_currentInvalidResourceList == _invalidResourceListA) {
            nextList = _invalidResourceListB;
            oldList = _invalidResourceListA;
        } else {
            nextList = _invalidResourceListA;
            oldList = _invalidResourceListB;
        }

        // After the swap, invalidations go to the other list. The list swapped out holds
        // everything invalidated since the previous run, and it is destroyed now.
        _currentInvalidResourceList = nextList;

        // reset the invalid resource count
        _poolStatus.resetInvalidCount();

        int numPurgedResources = oldList.size();

        // the context is switched __before__ garbage collection is performed
        for (Iterator<ResourceWrapper<T> > iterator = oldList.iterator(); iterator.hasNext();) {
            ResourceWrapper<T> wrapper = iterator.next();

            if (wrapper != null) {
                // NOTE: even if the resource is in use by the client, the client
                // 		has promised to let go of the thing.
                _allResourcesInPool.remove(wrapper);

                destroyPoolableResource(wrapper.getResource());
            }
        }

        oldList.clear();

        LOGGER.debug("Purged " + numPurgedResources + " invalid resources");
        return numPurgedResources;
    }

    private void startStatsLogging(TypedProperties properties) {
        if (properties.getBooleanProperty("ResourcePool.statsLogging.enable") == false) {
            // don't need to start up the logger at this time
            return;
        }

        if (_statsLogger == null) {
            _statsLogger = new StatsLogWriter(this, properties);
        }
        // Seconds are converted to milliseconds, and the first log entry comes one interval after
        // start. As with the vacuum, the value must be at least 1.
        long interval = 1000 * properties.getIntProperty("ResourcePool.statsLogging.interval");
        theTimer().schedule(_statsLogger, interval, interval);
    }

    private void startVacuum(TypedProperties properties) {
        // start the timer task for this pool
        _vacuumTask = new TimerTask() {
            /**
             * The timer task that vacuums the pool.
             */
            @Override
            public void run() {
                // Everything is caught because a TimerTask that throws cancels the shared Timer.
                // That would stop the vacuum and stats logging of every pool.
                try {
                    vacuumJobList();
                } // do something about any exception here
                catch (Throwable t) {
                    LOGGER.debug("ResourcePool:" + _poolName + ": VacuumTimerTask", t);
                }
            }
        };

        // The property is in seconds: 60 gives a 60000 ms delay and period. Timer rejects a period
        // that is not positive, so the value must be at least 1.
        long interval = 1000 * properties.getIntProperty("ResourcePool.idle.vacuumThreadSleep");
        theTimer().schedule(_vacuumTask, interval, interval);
    }

    /* -----------------------------------------------------------------------------------------*/
    /* ------------------------------------ main -----------------------------------------------*/
    /* -----------------------------------------------------------------------------------------*/
    static public void main(String[] args) {
        System.out.println("Version: " + getVersion() + " created by Alex Sample, 2002, 2003, 2004");
        System.out.println("Built: " + getBuildStr());
    }  // main()

    /***************************************************************************
     * *************************************************************************
     * ---------------- nested class to keep a track of resource pool statistics
     * ------------
     * It also records per-thread statistics when thread level logging is enabled.
     * **************************************************************************
     * *************************************************************************
     */
    private static class ResourceStatus {

        // static names used for generating basic stats
        private static final String CURRENT_USABLE = "Current usable";
        private static final String ADDED_COUNT = "Added";
        private static final String RETURNED_COUNT = "Returned";
        private static final String AVAILABLE_COUNT = "Available";
        private static final String BORROWED_COUNT = "Borrowed";
        private static final String INVALID_COUNT = "Invalid";
        private static final String TOTAL_ADDED = "Total added";
        private static final String TOTAL_AVAILABLE = "Total available";
        private static final String TOTAL_BORROWED = "Total borrowed";
        private static final String TOTAL_INVALID = "Total invalid";
        private static final String TOTAL_EVICTED = "Total evicted";
        private static final String TOTAL_REFRESHED = "Total for refreshing";
        private static final String TOTAL_OLD_AGED = "Total old aged";
        private static final String BLOCKED_THREADS = "Blocked threads";
        private static final String TOTAL_BLOCKED_THREADS = "Total blocked";

        // interval stats
        private static final String AVERAGE_BORROW_EXECUTION_TIME = "Borrow exec time (msec)";
        private static final String BORROWED_THIS_PERIOD = "Number of borrows this period";
        private static final String BORROW_RATE = "Rate of resource borrowing this period";
        private static final String AVERAGE_BORROW_WAIT_TIME = "Average borrow wait this period";
        private static final String MIN_BORROW_WAIT_TIME = "Minimum borrow wait this period";
        private static final String MAX_BORROW_WAIT_TIME = "Maximum borrow wait this period";

        private static final String AVERAGE_RESOURCE_USE_TIME = "Average time a resource is in use this period";
        private static final String MIN_RESOURCE_USE_TIME = "Minimum time a resource is in use this period";
        private static final String MAX_RESOURCE_USE_TIME = "Maximum time a resource is in use this period";

        // this is an apparatus for recording per-thread statistics
        private HashMap _basicStats = null;
        private TreeMap<String, int[]> _perThreadStats = null;
        private static final int THREAD_DATA_ELEMENTS = 4;
        private static final int THREAD_CURRENT_BORROWED = 0;
        private static final int THREAD_CURRENT_RETURNED = 1;
        private static final int THREAD_TOTAL_BORROWED = 2;
        private static final int THREAD_TOTAL_RETURNED = 3;

        // whether or not to collect thread level statistics
        private boolean _threadLevelLoggingEnabled = false;

        // basic stats names
        private static final int BASIC_NO_OF_KEYS = 3;
        private static final String POOL_NAME = "pool name";
        private static final String POOL_SIZE = "size";
        private static final String POOL_USED = "used";
        private static final String POOL_DEFAULT_NAME = "unknown";
        // this is the pool name not the unique pool name
        private String _poolName = null;

        // totals
        private int _addedCount = 0;
        private int _returnedCount = 0;
        private int _availableCount = 0;
        private int _borrowedCount = 0;
        private int _invalidCount = 0;
        private int _blockedThreadCount = 0;
        private int _totalAdded = 0;
        private int _totalAvailable = 0;
        private int _totalBorrowed = 0;
        private int _totalInvalid = 0;
        private int _totalEvicted = 0;
        private int _totalRefreshed = 0;
        private int _totalBlockedThreads = 0;
        private int _totalOldAged = 0;
        private int _usableResources = 0;

        // interval stats - reset after each getStats()
        private long _accumulatedBorrowTime = 0L;
        private long _accumulatedIdleTime = 0L;
        private long _accumulatedResourceUseTime = 0L;
        private long _accumulatedBorrowWaitTime = 0L;
        // times in milliseconds
        private long _minBorrowWaitTime = Long.MAX_VALUE;
        private long _maxBorrowWaitTime = 0L;
        private int _numberOfBorrows = 0;
        private int _numberOfBorrowWaits = 0;
        private long _minResourceUseTime = Long.MAX_VALUE;
        private long _maxResourceUseTime = 0L;
        private int _numberOfResourceReturns = 0; // total number of times a resource was return - not the total returned

        // the borrow rate - snap shot of the rate over a period of time
        private long _periodStart = System.currentTimeMillis();

        private ResourceStatus() {
        }

        public ResourceStatus(String poolName, TypedProperties properties) {
            _statsCache = new LinkedList<>();

            _basicStats = new HashMap<>(BASIC_NO_OF_KEYS);
            _poolName = poolName;
            if (_poolName == null) {
                _poolName = POOL_DEFAULT_NAME;
            }

            if (properties != null) {
                // Per-thread stats exist only when enabled here. The record and dump methods
                // return early otherwise.
                _threadLevelLoggingEnabled = properties.getBooleanProperty("ResourcePool.statsLogging.ThreadLevelLoggingEnabled", false);
                LOGGER.debug("Thread level logging is: " + (_threadLevelLoggingEnabled ? "ON" : "OFF"));
            }

            _basicStats.put(POOL_NAME, _poolName);
            _basicStats.put(POOL_SIZE, new Integer(0));
            _basicStats.put(POOL_USED, new Integer(0));

            if (_threadLevelLoggingEnabled) {
                _perThreadStats = new TreeMap<>();
            }
        }

        private String createUniqueName(String baseName) {
            if (baseName == null || baseName.equals("")) {
                baseName = POOL_DEFAULT_NAME;
            }
            int instanceCount = 0;

            // access to the name tracker is synchronized
            synchronized (__poolInstanceTracker) {
                Integer count = __poolInstanceTracker.get(baseName);

                if (count != null) {
                    // get the previous count
                    instanceCount = count.intValue();
                }

                // this is my (or next) count
                __poolInstanceTracker.put(baseName, new Integer(instanceCount + 1));
            }

            return (baseName + "-" + instanceCount);
        }

        /*=======================================================================
		 * These also need to record how much was added to the total statistics
		 *=======================================================================*/

        private void addOneAvailableResource() {
            addManyAvailableResources(1);
        }

        private void addManyAvailableResources(int numberResources) {
            // The caller passes the count actually created, which may be below the request or
            // zero.
            _addedCount += numberResources;
            _totalAdded += numberResources;
            _availableCount += numberResources;
            _totalAvailable += numberResources;
            _usableResources += numberResources;
        }

        private void oneMovedFromAvailableToBorrowed() {
            manyMovedFromAvailableToBorrowed(1);
            // thread level logging
            recordThreadBorrow();
        }

        private void manyMovedFromAvailableToBorrowed(int numberResources) {
            _availableCount -= numberResources;
            _borrowedCount += numberResources;
            _totalBorrowed += numberResources;
        }

        private void oneMovedFromAvailableToOldAged() {
            manyMovedFromAvailableToOldAged(1);
        }

        private void manyMovedFromAvailableToOldAged(int numberResources) {
            _availableCount -= numberResources;
            _totalOldAged += numberResources;
            _usableResources -= numberResources;
        }

        private void oneMovedFromBorrowedToOldAged() {
            manyMovedFromBorrowedToOldAged(1);
        }

        private synchronized void manyMovedFromBorrowedToOldAged(int numberResources) {
            _borrowedCount -= numberResources;
            _totalOldAged += numberResources;
            _usableResources -= numberResources;
        }

        private void oneMovedFromBorrowedToAvailable(long timeUsed) {
            recordResourceUseTime(timeUsed);
            manyMovedFromBorrowedToAvailable(1);
            // do the thread level logging
            recordThreadReturn();
        }

        private void manyMovedFromBorrowedToAvailable(int numberResources) {
            _borrowedCount -= numberResources;
            _availableCount += numberResources;
            _totalAvailable += numberResources;
        }

        private void oneMovedFromAvailableToEvicted() {
            manyMovedFromAvailableToEvicted(1);
        }

        private void manyMovedFromAvailableToEvicted(int numberResources) {
            _availableCount -= numberResources;
            _totalEvicted += numberResources;
            _usableResources -= numberResources;
        }

        // remove 1 or more resources from the available pool to be
        // replaced eventually
        private void oneMovedFromAvailableToRefresh() {
            manyMovedFromAvailableToRefresh(1);
        }

        private void manyMovedFromAvailableToRefresh(int numberResources) {
            _availableCount -= numberResources;
            _totalRefreshed += numberResources;
            _usableResources -= numberResources;
        }

        // move a resource from borrowed to refresh
        private void oneMovedFromBorrowedToRefresh() {
            manyMovedFromBorrowedToRefresh(1);
        }

        private void manyMovedFromBorrowedToRefresh(int numberResources) {
            _borrowedCount -= numberResources;
            _totalRefreshed += numberResources;
            _usableResources -= numberResources;
        }

        // move from borrowed to invalid state
        private void oneMovedFromBorrowedToInvalid() {
            manyMovedFromBorrowedToInvalid(1);
        }

        private void manyMovedFromBorrowedToInvalid(int numberResources) {
            _borrowedCount -= numberResources;
            // new invalid count
            _invalidCount += numberResources;
            _totalInvalid += numberResources;
            _usableResources -= numberResources;
        }

        private synchronized void resetInvalidCount() {
            _invalidCount = 0;
        }

        private void oneAddBlockedThread() {
            manyAddBlockedThreads(1);
        }

        private void manyAddBlockedThreads(int numberThreads) {
            _blockedThreadCount += numberThreads;
            _totalBlockedThreads += numberThreads;
        }

        private void oneDecBlockedThread() {
            manyDecBlockedThreads(1);
        }

        private void manyDecBlockedThreads(int numberThreads) {
            _blockedThreadCount -= numberThreads;
        }

        private void borrowRunTimeMillis(long executionTimeMillis)
        {
            _accumulatedBorrowTime += executionTimeMillis;
            ++_numberOfBorrows;
        }

        private long startBorrowWait() {
            return (System.currentTimeMillis());
        }

        private void endBorrowWait(long timeOfStart) {
            int time = (int) (System.currentTimeMillis() - timeOfStart);
            _minBorrowWaitTime = Math.min(_minBorrowWaitTime, time);
            _maxBorrowWaitTime = Math.max(_maxBorrowWaitTime, time);

            _accumulatedBorrowWaitTime += time;
            ++_numberOfBorrowWaits;
        }

		/*
		 * This is the interval stats
		 */
		public synchronized List getStats() {
			// Each call closes a period. The interval figures are cached and then cleared, so the
			// stats logger and getStatsLogData share the same periods.
			List stats = new ArrayList();

			// these are all applied every time the log entry is made
			stats.add(new Object[] { POOL_NAME, _poolName });
			stats.add(new Object[] { AVAILABLE_COUNT, new Integer(_availableCount) });
			stats.add(new Object[] { BORROWED_COUNT, new Integer(_borrowedCount) });
			stats.add(new Object[] { CURRENT_USABLE, new Integer(_usableResources) });
			stats.add(new Object[] { INVALID_COUNT, new Integer(_invalidCount) });
			stats.add(new Object[] { ADDED_COUNT, new Integer(_addedCount) });
			stats.add(new Object[] { RETURNED_COUNT, new Integer(_returnedCount) });
			stats.add(new Object[] { TOTAL_AVAILABLE, new Integer(_totalAvailable) });
			stats.add(new Object[] { TOTAL_BORROWED, new Integer(_totalBorrowed) });
			stats.add(new Object[] { TOTAL_INVALID, new Integer(_totalInvalid) });
			stats.add(new Object[] { TOTAL_EVICTED, new Integer(_totalEvicted) });
			stats.add(new Object[] { TOTAL_REFRESHED, new Integer(_totalRefreshed) });
			stats.add(new Object[] { TOTAL_OLD_AGED, new Integer(_totalOldAged) });
			stats.add(new Object[] { TOTAL_BLOCKED_THREADS,
					new Integer(_totalBlockedThreads) });

			/*
			 * recording interval -  based statistics - these need to be cleared
			 * at the end of every interval
			 */
			// average execution time of borrow methods
			stats.add(new Object[] { AVERAGE_BORROW_EXECUTION_TIME,
					new Integer(calcAvgBorrowRunTime()) });
			stats.add(new Object[] { BORROWED_THIS_PERIOD,
					new Integer(_numberOfBorrows) });
			stats.add(new Object[] { BORROW_RATE,
					new Integer(calcPeriodBorrowRate()) });
			stats.add(new Object[] { AVERAGE_BORROW_WAIT_TIME,
					new Integer(calcAvgBorrowWaitTime()) });
			// With no waits in the period, 0 is reported in place of the Long.MAX_VALUE starting
			// value. The same holds for the use-time bounds below.
			stats.add(new Object[] {
					MIN_BORROW_WAIT_TIME,
					new Long(_numberOfBorrowWaits == 0 ? 0L : _minBorrowWaitTime) });
			stats.add(new Object[] {
					MAX_BORROW_WAIT_TIME,
					new Long(_numberOfBorrowWaits == 0 ? 0L : _maxBorrowWaitTime) });
			stats.add(new Object[] { AVERAGE_RESOURCE_USE_TIME,
					new Integer(calcAvgResourceUseTime()) });
			stats.add(new Object[] {
					MIN_RESOURCE_USE_TIME,
					new Long(_numberOfResourceReturns == 0 ? 0L : _minResourceUseTime) });
			stats.add(new Object[] {
					MAX_RESOURCE_USE_TIME,
					new Long(_numberOfResourceReturns == 0 ? 0L : _maxResourceUseTime) });

			// add the stats
			cacheStats(stats);

			// clear the interval stats so that they can be calculated for the next interval
			clearInterval();

			// return the data so that it can be logged
			return (stats);
		}

	private static final String CACHE_STATS_HTML_HEADER =
			 "\t<tr><th>pool</th>" 					+ // name
			 "<th>available</th>"				+ // available
			 "<th>borrowed</th>"				+ // borrowed
			 "<th>usable</th>"					+ // usable
			 "<th>invalid</th>"					+ // invalid
			 "<th>added</th>"               + // added
			 "<th>total available</th>"			+ // total available
			 "<th>total borrowed</th>"			+ // total borrowed
			 "<th>total invalid</th>"			+ // total invalid
			 "<th>total evicted</th>"			+ // total evicted
			 "<th>total refreshed</th>"		+ // total refreshed
			 "<th>total old aged</th>"		  + // total old aged
			 "<th>total blocked th.</th>"     + // total blocked threads
			 "<th>avg. borrow time</th></tr>\n";
                // average borrow time (msec)



	// the cache of resource usage statistics
	private LinkedList<List> _statsCache;

	private void cacheStats(List l) {
		// Entries are kept newest first, and beyond 500 the oldest is dropped.
		synchronized (_statsCache) {
			_statsCache.addFirst(l);
			if (_statsCache.size() > STATS_CACHE_MAX_SIZE) {
				_statsCache.removeLast();
			}
		}
	}

	private String viewCachedStatsHTML() {
		StringBuffer s = new StringBuffer();

		s.append("<h2>Most recent to oldest resource pool cache stats</h2>");
		s.append("<table border=\"0\">\n");
		s.append(CACHE_STATS_HTML_HEADER);

		List[] la = null;
		int size = 0;
		int cnt = 0;

		synchronized (_statsCache) {
			size = _statsCache.size();
			if (size > 0) {
				la = new List[size];
				 for (List l : _statsCache) {
					la[cnt++] = l;
				 }
			}
		}

		if (size > 0) {
			for (int i = 0; i < la.length; ++i) {
				List line = la[i];
				s.append("\t<tr>");
				for(Iterator iL = line.iterator(); iL.hasNext(); ) {
					Object[] ol = (Object[])iL.next();
					s.append("<td align=\"center\">");
					Object o = ol[1];
					if (o != null) {
						s.append(o.toString());
					} else {
						s.append("&nbsp;");
					}
					s.append("</td>");
				}
				s.append("</tr>\n");
			}
		} else {
			s.append("<tr colspan=\"14\" align\"center\"></tr>\n");
		}

		s.append("</table>\n");

		return (s.toString());
	}

	public synchronized HashMap getBasicStats() {
			// The same map instance is updated and returned on every call, so all callers share
			// it. The size entry is the usable count, not a collection size.
			_basicStats.put(POOL_USED, new Integer(_borrowedCount));
			_basicStats.put(POOL_SIZE, new Integer(_usableResources));
			return (_basicStats);
	}

	// average borrow execution time (in milliseconds)
	private int calcAvgBorrowRunTime() {
		int avgBorrowRunTime = 0;
		if (_numberOfBorrows > 0) {
			avgBorrowRunTime = (int) (_accumulatedBorrowTime / _numberOfBorrows);
		}

		return (avgBorrowRunTime);
	}

	private int calcAvgBorrowWaitTime() {
		// calc avg retry time (in milli seconds)
		int avgBorrowWaitTime = 0;

		if (_numberOfBorrowWaits > 0) {
			avgBorrowWaitTime = (int) (_accumulatedBorrowWaitTime / _numberOfBorrowWaits);
		}

		return (avgBorrowWaitTime);
	}

	private int calcPeriodBorrowRate() {
		// calc the number of borrows per second over the period
	    long periodLength = (System.currentTimeMillis() - _periodStart) / 1000L;
		// The period is counted in whole seconds: 45 borrows over 10.9 s gives 45 / 10 = 4.
		// Periods under one second report 0.
		if (periodLength == 0) {
			return 0;
		}
		return (int) (_numberOfBorrows / periodLength);
	}

	private int calcAvgResourceUseTime() {
		int AvgUseTime = 0;
		if (_numberOfResourceReturns > 0) {
			AvgUseTime = (int) (_accumulatedResourceUseTime / _numberOfResourceReturns);
		}

		return (AvgUseTime);
	}

	private void recordResourceUseTime(long time) {
		_accumulatedResourceUseTime += time;
		_minResourceUseTime = Math.min(_minResourceUseTime, time);
		_maxResourceUseTime = Math.max(_maxResourceUseTime, time);
		++_numberOfResourceReturns;
	}

	private void clearInterval() {
		// borrow information can be reset after every log entry is made
	    _accumulatedBorrowTime = 0;
		_numberOfBorrows = 0;

		// borrow waiting stats
		_accumulatedBorrowWaitTime = 0;
		_minBorrowWaitTime = Long.MAX_VALUE;
		_maxBorrowWaitTime = 0;
		_numberOfBorrowWaits = 0;

		// borrow rate
		_periodStart = System.currentTimeMillis();

		// average time a resource is in use
		_accumulatedResourceUseTime = 0;
		_minResourceUseTime = Long.MAX_VALUE;
		_maxResourceUseTime = 0;
		_numberOfResourceReturns = 0;
	}

	// if thread level logging is enabled (default is false)
	private void recordThreadBorrow() {
		if (_threadLevelLoggingEnabled == false) {
			return;
		}
		String threadName = Thread.currentThread().getName();
		int[] threadData = _perThreadStats.get(threadName);
		if (threadData == null) {
			// set this thread up
			threadData = new int[THREAD_DATA_ELEMENTS];
			threadData[THREAD_CURRENT_BORROWED] = 0;
			threadData[THREAD_CURRENT_RETURNED] = 0;
			threadData[THREAD_TOTAL_BORROWED] = 0;
			threadData[THREAD_TOTAL_RETURNED] = 0;
		}
		++threadData[THREAD_CURRENT_BORROWED];
		++threadData[THREAD_TOTAL_BORROWED];
		// put it back
		_perThreadStats.put(threadName, threadData);
	}

	// if thread level logging is enabled (default is false)
	private void recordThreadReturn() {
		if (_threadLevelLoggingEnabled == false) {
			return;
		}

		String threadName = Thread.currentThread().getName();
		int[] threadData = _perThreadStats.get(threadName);
		if (threadData == null) {
			return;
		}

		++threadData[THREAD_CURRENT_RETURNED];
		++threadData[THREAD_TOTAL_RETURNED];

		// note: getting this log may not be a positive number as we allow
		// other threads to return resources -
		int total_borrowed = threadData[THREAD_TOTAL_BORROWED];
		--total_borrowed;
		if (total_borrowed < 0) {
			total_borrowed = 0;
		}
		threadData[THREAD_TOTAL_BORROWED] = total_borrowed;
		// put it back
		_perThreadStats.put(threadName, threadData);
	}

	public int blockedThreads() {
		return _blockedThreadCount;
	}

	// format is designed to fit in a log
	public void dumpThreadStats() {
		if (_threadLevelLoggingEnabled == false) {
			return;
		}

		StringBuffer output = new StringBuffer();

		// wrapper  each line
		output.append("\n");
		output.append("-----------------------------------------------------------------------------\n");
		output.append("Thread ID, current borrowed, current returned, total borrowed, total returned\n");
		output.append("-----------------------------------------------------------------------------\n");

		// sync the dumping of the threads log and the clearing thread logs to reset points
		synchronized (_perThreadStats) {
			for (String specificThread : _perThreadStats.keySet()) {
				int[] specificThreadData = _perThreadStats.get(specificThread);
				output.append(specificThread);
				output.append(", ");
				output.append(specificThreadData[THREAD_CURRENT_BORROWED]);
				output.append(", ");
				output.append(specificThreadData[THREAD_CURRENT_RETURNED]);
				output.append(", ");
				output.append(specificThreadData[THREAD_TOTAL_BORROWED]);
				output.append(", ");
				output.append(specificThreadData[THREAD_TOTAL_RETURNED]);
				output.append("\n");

				// Current counts reset after each dump, and totals carry on.
				specificThreadData[THREAD_CURRENT_BORROWED] = 0;
				specificThreadData[THREAD_CURRENT_RETURNED] = 0;
				// the total borrowed and returned counts are not cleared
			}
			// end border
			output.append("-----------------------------------------------------------------------------\n");

			LOGGER.debug(output.toString());
		}
	}
    }

    /************************************************************
     ************************************************************
     ****** ResourceWrapper - class
     ************************************************************
     ************************************************************
     */
    /*
	 * This class will hold information about a resource in the pool.  It should
	 * hold the information about the resource in the pool.  The details will be
	 * used to make managing the pool resource easier
	 */
    private static class ResourceWrapper<Q> {

        public static final int MIN_OLD_AGE_SECONDS = 30;  // 30 seconds minimum

        // the resource states
        private static final int STATE_AVAILABLE = 0;
        private static final int STATE_BORROWED = 1;
        private static final int STATE_INVALID = 2;
        private static final int STATE_REFRESH = 3;
        private static final int STATE_CREATED = 4;
        private static final int STATE_IDLE = 5;
        private static final int STATE_OLD_AGED = 6;
        private static final int STATE_UNKNOWN = 7;
        private static String[] _stateString = {"Available",
            "Borrowed",
            "Invalid",
            "Refresh",
            "Created",
            "Idle",
            "Old-Aged",
            "Unknown"
        };
        // timers
        private long _creationTimeStamp = 0L;
        private long _lastReturnedToPoolTimeStamp = 0L;
        private long _lastBorrowedFromPoolTimeStamp = 0L;
        // generic pool letting private data
        private long _accumulatedIdleTime = 0L;     // total time spent idle in the pool
        private long _accumulatedBorrowedTime = 0L;   // total time spent being borrowed
        private int _borrowedCycleCount = 0;     // total number of times it has been borrowed
        // state
        private int _state = STATE_UNKNOWN;
        // the resource
        private WeakReference<Q> _poolableResource = null;
        // the 'pre-finalize' resource holder (set when the resource goes into available
        // for refresh purposes - allows refresh to access the resource without
        // having to get it from the weak reference _poolableResource
        private Q _poolableResourceRetainer = null;

        public ResourceWrapper(Q resource) {
            if (resource == null) {
                throw new NullPointerException();
            }

            // a weak reference to a resource
            // note: the resource should not need a strong reference as
            // 		 the scope of the resource should be owned by the
            //		 client
            _poolableResource = new WeakReference<>(resource);
            // The resource is held strongly while it waits in the pool, so the collector cannot
            // clear the weak reference. This hold is dropped on borrow.
            _poolableResourceRetainer = resource;

            _creationTimeStamp = System.currentTimeMillis();
            _lastReturnedToPoolTimeStamp = _lastBorrowedFromPoolTimeStamp = _creationTimeStamp;

            // initial state
            _state = STATE_CREATED;
        }

        public Q getResource() {
            // return the weak reference and retrieve
            // the resource if it is available
            return (_poolableResource.get());
        }

        public int getSecondsSinceCreation() {
            return ((int) ((System.currentTimeMillis() - _creationTimeStamp) / 1000L));
        }

        public int getTotalIdleTimeSeconds() {
            if (_state != STATE_INVALID) {
                return ((int) (_accumulatedIdleTime / 1000L));
            } else {
                return (0);
            }
        }

        public int getTotalBorrowedTimeSeconds() {
            if (_state != STATE_INVALID) {
                return ((int) (_accumulatedBorrowedTime / 1000L));
            } else {
                return (0);
            }
        }

        public int getTotalBorrowedCount() {
            if (_state != STATE_INVALID) {
                return (_borrowedCycleCount);
            } else {
                return (0);
            }
        }

        public long setBorrowedState() {
            long timeIdle = 0L;

            // Only an available wrapper can be lent. Any other state returns 0 and changes
            // nothing.
            if (_state == STATE_AVAILABLE) {
                _state = STATE_BORROWED;
                // Once lent, the pool keeps only the weak reference, so the borrower alone holds
                // the resource strongly. If the borrower drops it without returning it, the
                // collector can clear both the WeakHashMap entry and this wrapper's reference.
                _poolableResourceRetainer = null;

                ++_borrowedCycleCount;

                long currentTime = System.currentTimeMillis();

                // NOTE: _lastReturnedToPoolTimeStamp is set at construction and first return
                //       therefore a safe subtraction can be made here to get the first
                //		 difference
                timeIdle = currentTime - _lastReturnedToPoolTimeStamp;
                _accumulatedIdleTime += timeIdle;

                // reset the time stamp of the last returned to pool
                _lastReturnedToPoolTimeStamp = 0L;

                // record the time that this was borrowed
                _lastBorrowedFromPoolTimeStamp = currentTime;
            }

            // return the elapsed idle time
            return (timeIdle);
        }

        public long setAvailableState(Q resource) {
            long timeBorrowed = 0L;

            // Borrow time is measured only on a real move from lent to available. The first call
            // for a new wrapper returns 0.
            if (_state == STATE_BORROWED) {
                long currentTime = System.currentTimeMillis();
                timeBorrowed = currentTime - _lastBorrowedFromPoolTimeStamp;
                _accumulatedBorrowedTime += timeBorrowed;

                // reset the time stamp of the last borrowed from the pool
                _lastBorrowedFromPoolTimeStamp = 0L;

                // record the time that this was returned
                _lastReturnedToPoolTimeStamp = currentTime;
            }

            // set the state
            _state = STATE_AVAILABLE;
            // The strong hold is taken again on return, so the pool owns the resource while it is
            // available.
            _poolableResourceRetainer = resource;

            // allows the pool to record how much time the client used this resource
            return (timeBorrowed);
        }

        public boolean isExceedMinIdleTimeLimit(int minIdleTimeSeconds, long currentTime) {
            // Only available wrappers qualify. While lent, the return timestamp is 0, which would
            // otherwise look like decades of idling.
            boolean okayToPurge = false;
            // can't remove one that is not available
            if (_state == STATE_AVAILABLE) {
                if (minIdleTimeSeconds >= 0 && currentTime > 0L) {
                    // Idle time is truncated to whole seconds and must be strictly greater than
                    // the limit. With a 30-second limit, 30.9 s idle does not qualify and 31.0 s
                    // does.
                    if (((currentTime - _lastReturnedToPoolTimeStamp) / 1000L) > minIdleTimeSeconds) {
                        okayToPurge = true;
                    }
                }
            }

            return (okayToPurge);
        }

        private boolean isExceedMinIdleTimeLimit(int minIdleTimeSeconds) {
            return isExceedMinIdleTimeLimit(minIdleTimeSeconds, System.currentTimeMillis());
        }

        private boolean isTooOld(int maxLifeTimeSeconds, long currentTime) {
            long age = (currentTime - _creationTimeStamp) / 1000L;

            // Both limits must be passed. A resource younger than 30 seconds is never too old,
            // even if the configured maximum is lower.
            if (age > MIN_OLD_AGE_SECONDS && age > maxLifeTimeSeconds) {
                return (true);
            }

            return (false);
        }

        // can't get much simpler than this
        public boolean isTooOld() {
            // This checks the mark left by oldStateCheck, not the age itself. A resource counts as
            // too old only after a vacuum run has marked it.
            if (_state == STATE_OLD_AGED) {
                return (true);
            }

            return (false);
        }

        public boolean isTooOld(int maxLifeTimeSeconds) {
            return (isTooOld(maxLifeTimeSeconds, System.currentTimeMillis()));
        }

        public boolean oldStateCheck(int maxLifeTimeSeconds, long currentTime) {
            if (isTooOld(maxLifeTimeSeconds, currentTime)) {
                // Only lent and available resources are marked. A lent one is destroyed when
                // returnResource sees the old-aged mark, and an available one is destroyed by
                // manageAgingResources.
                if (_state == STATE_BORROWED || _state == STATE_AVAILABLE) {
                    // NOTE: resources that are in use will be euthanised when
                    //       released to and subsequently collected from the pool
                    _state = STATE_OLD_AGED;
                    return (true);
                }
            }
            return (false);
        }

        public boolean isValidResource() {
            boolean resourceValid = true;

            if (_state == STATE_INVALID) {
                resourceValid = false;
            }

            // valid resource
            return (resourceValid);
        }

        public boolean isToRefreshState() {
            boolean resourceNeedsRefreshing = false;

            if (_state == STATE_REFRESH) {
                resourceNeedsRefreshing = true;
            }

            return (resourceNeedsRefreshing);
        }

        public boolean isAvailableState() {
            boolean resourceIsAvailable = false;

            if (_state == STATE_AVAILABLE) {
                resourceIsAvailable = true;
            }

            return (resourceIsAvailable);
        }

        // resources that are invalid should not be put back into the pool
        // the resource becomes retain only
        public void setInvalidState() {
            _state = STATE_INVALID;
            // This pins the resource again so it can still be destroyed later. If the borrower
            // already dropped it, the field holds null.
            _poolableResourceRetainer = _poolableResource.get();
        }

        public void setToRefreshState() {
            _state = STATE_REFRESH;
            _poolableResourceRetainer = _poolableResource.get();
        }

        public void setIdleState() {
            _state = STATE_IDLE;
            _poolableResourceRetainer = _poolableResource.get();
        }

        public String getState() {
            // States outside the table show as Unknown.
            if (_state < _stateString.length) {
                return (_stateString[_state]);
            }

            return (_stateString[STATE_UNKNOWN]);
        }

        @Override
        public String toString() {
            StringBuffer s = new StringBuffer();
            s.append("--------------------- ResourceWrapper -------------------------------\n");
            s.append("_creationTimeStamp:             " + _creationTimeStamp + "\n");
            s.append("_lastReturnedToPoolTimeStamp:   " + _lastReturnedToPoolTimeStamp + "\n");
            s.append("_lastBorrowedFromPoolTimeStamp: " + _lastBorrowedFromPoolTimeStamp + "\n");
            s.append("_accumulatedIdleTime:           " + _accumulatedIdleTime + "\n");
            s.append("_accumulatedBorrowedTime:       " + _accumulatedBorrowedTime + "\n");
            s.append("_borrowedCycleCount:                   " + _borrowedCycleCount + "\n");
            s.append("_state:                                " + _state + "\n");
            s.append("_poolableResource:                     " + _poolableResource.get() + "\n");
            s.append("--------------------------------------------------------------------\n");

            return (s.toString());
        }
    }
    
    /**
     * This runs the factory on an executor thread. Its result, or its exception, reaches
     * addResourcesToAvailablePool through the Future.
     */
    private class CreateResourcePoolWrapper implements Callable<T>, Comparable<T>, Comparator<T> {

        PoolableResourceFactory<T> _pRF;

        CreateResourcePoolWrapper(PoolableResourceFactory<T> pRF) {
            _pRF = pRF;
        }

        @Override
        public T call() throws Exception {
            return _pRF.createPoolableResource();

        }

        @Override
        public int compareTo(T other) {
            return 0;
        }

        @Override
        public int compare(T o1, T o2) {
            return 0;
        }
    }

    private class DestroyResourcePoolWrapper implements Callable<Boolean>, Comparable<T>, Comparator<T> {

        PoolableResourceFactory<T> _pRF;
        T _resource;

        DestroyResourcePoolWrapper(PoolableResourceFactory<T> pRF, T resource) {
            _pRF = pRF;
            _resource = resource;
        }

        @Override
        public Boolean call() throws Exception {
            _pRF.destroyPoolableResource(_resource);
            // TRUE is returned whenever the factory returns normally. A thrown exception surfaces
            // as ExecutionException in destroyPoolableResource.
            return Boolean.TRUE;
        }

        @Override
        public int compareTo(T other) {
            return 0;
        }

        @Override
        public int compare(T o1, T o2) {
            return 0;
        }
    }

    static class ResourcePoolThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so every factory gets a distinct number in its thread names.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        ResourcePoolThreadFactory(String name) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                                  Thread.currentThread().getThreadGroup();
            namePrefix = "pool-ResourcePoolFactory-" + name + "-" +
                        poolNumber.getAndIncrement() +
                       "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                                  namePrefix + threadNumber.getAndIncrement(),
                                  0);
            // Daemon threads keep a pool that was never stopped from holding the JVM open.
            if (!t.isDaemon())
                t.setDaemon(true);
            // The priority is reset, so threads do not inherit a changed priority from the thread
            // that created them.
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
