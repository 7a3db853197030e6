/*
 * Collects statistics for an Astyanax connection pool: pool-wide atomic counters published through
 * @Monitor annotations once the constructor registers this object with MonitorRegistry, plus one
 * HostStatsImpl per host kept in a concurrent map. Pool callbacks bump the global counters and,
 * through getHostStats, the matching host entry. Host entries are created only by callbacks that
 * pass a non-null pool (onHostAdded, onHostReactivated); other callbacks update existing entries
 * and skip unknown hosts. Operation and failover errors are sorted by exception type in
 * trackError, and the gauges are differences of paired counters. shutdown removes the
 * registration.
 */
package com.netflix.cassandra;

import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.HostStats;
import com.netflix.astyanax.connectionpool.exceptions.BadRequestException;
import com.netflix.astyanax.connectionpool.exceptions.HostDownException;
import com.netflix.astyanax.connectionpool.exceptions.InterruptedOperationException;
import com.netflix.astyanax.connectionpool.exceptions.IsDeadConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NoAvailableHostsException;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.connectionpool.exceptions.OperationTimeoutException;
import com.netflix.astyanax.connectionpool.exceptions.PoolTimeoutException;
import com.netflix.astyanax.connectionpool.exceptions.TimeoutException;
import com.netflix.astyanax.connectionpool.exceptions.TransportException;
import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.cliffc.high_scale_lib.NonBlockingHashMap;

/**
 * Monitor implementation for an Astyanax connection pool that provides statistics on a pool
 * and on each of its hosts.
 */
public class NetflixConnectionPoolMonitor implements ConnectionPoolMonitor {

    /**
     * Used for host lifecycle messages, the first connect failure per host, and error
     * classification in trackError.
     */
    private static ILog LOG = LogManager.getLogger(NetflixConnectionPoolMonitor.class);
    
    /**
     * Identifies this instance's data sources in the registry and prefixes every log line, so
     * several pools can be told apart.
     */
    @MonitorId
    private final String  monitorName;

    @Monitor(dataSourceName="NumOfConnectionErrors", type=DataSourceType.COUNTER)
    private final AtomicLong  connectionErrorCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfOperationErrors", type=DataSourceType.COUNTER)
    private final AtomicLong  operationFailureCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfOperationSuccess", type=DataSourceType.COUNTER)
    private final AtomicLong  operationSuccessCounter = new AtomicLong();
    
    /**
     * Paired with connectionReturnCounter in getNumBusyConnections.
     */
    @Monitor(dataSourceName="NumOfConnectionBorrowed", type=DataSourceType.COUNTER)
    private final AtomicLong  connectionBorrowedCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfConnectionCreated", type=DataSourceType.COUNTER)
    private final AtomicLong  connectionCreatedCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfConnectionClosed", type=DataSourceType.COUNTER)
    private final AtomicLong  connectionClosedCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfConnectionCreateFailed", type=DataSourceType.COUNTER)
    private final AtomicLong  connectionCreateFailedCounter = new AtomicLong();
    
    /**
     * Counts onHostDown callbacks; distinct from hostDownCount, which counts HostDownException
     * errors seen in trackError.
     */
    @Monitor(dataSourceName="NumOfHostDown", type=DataSourceType.COUNTER)
    private final AtomicLong  hostDownCounter = new AtomicLong();
    
    // Number of connections returned to the pool
    @Monitor(dataSourceName="NumOfConnectionReturned", type=DataSourceType.COUNTER)
    private final AtomicLong  connectionReturnCounter = new AtomicLong();
    
    /**
     * Incremented only in trackError for a PoolTimeoutException, which also bumps the host's own
     * poolExhausted count.
     */
    @Monitor(dataSourceName="NumOfPoolExhausted", type=DataSourceType.COUNTER)
    private final AtomicLong  poolExhaustedCounter = new AtomicLong();             // Number of times a timeout occured waiting for an available connection.
    
    @Monitor(dataSourceName="NumFailover", type=DataSourceType.COUNTER)
    private final AtomicLong  failoverCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfSocketTimeout", type=DataSourceType.COUNTER)
    private final AtomicLong  socketTimeoutCounter = new AtomicLong();             // Number of socket timeouts
    
    @Monitor(dataSourceName="NumOfBadRequest", type=DataSourceType.COUNTER)
    private final AtomicLong  badRequestCounter = new AtomicLong();                // Bad request counter
    
    @Monitor(dataSourceName="NumOfUnknownError", type=DataSourceType.COUNTER)
    private final AtomicLong  unknownErrorCounter = new AtomicLong();              // Number of unknown errors received from cassandra.
    
    @Monitor(dataSourceName="NumOfNoHostsErrors", type=DataSourceType.COUNTER)
    private final AtomicLong  noHostsCounter = new AtomicLong();                   // Number of times there were no hosts to select from.
    
    @Monitor(dataSourceName="NumOfOperationTimeout", type=DataSourceType.COUNTER)
    private final AtomicLong  operationTimeoutCounter = new AtomicLong();          // Number of timeouts.
    
    @Monitor(dataSourceName="NumOfNotFound", type=DataSourceType.COUNTER)
    private final AtomicLong  notFoundCounter = new AtomicLong();                  // Number of times a key wasn't found.
    
    @Monitor(dataSourceName="NumOfInterrupted", type=DataSourceType.COUNTER)
    private final AtomicLong  interruptedCount = new AtomicLong();                 // Number of interrupted operations
    
    /**
     * Counts HostDownException reasons classified by trackError, not host-down events.
     */
    @Monitor(dataSourceName="NumOfHostDownErrors", type=DataSourceType.COUNTER)
    private final AtomicLong  hostDownCount = new AtomicLong();            // Number of host down errors.
    
    @Monitor(dataSourceName="NumOfTransportErrors", type=DataSourceType.COUNTER)
    private final AtomicLong  transportErrorCount = new AtomicLong(); 
    
    /**
     * Together with hostAddedCounter this gives getHostCount as a difference of events.
     */
    @Monitor(dataSourceName="NumOfHostRemoved", type=DataSourceType.COUNTER)
    private final AtomicLong  hostRemovedCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfHostAdded", type=DataSourceType.COUNTER)
    private final AtomicLong  hostAddedCounter = new AtomicLong();
    
    @Monitor(dataSourceName="NumOfHostReactivated", type=DataSourceType.COUNTER)
    private final AtomicLong  hostReactivatedCounter = new AtomicLong();
    
    /**
     * Read on every trackError call with a default of true; when on, ordinary errors are logged at
     * info, while dead-connection errors are warned regardless of this value.
     */
    private static final FastProperty.BooleanProperty PROP_DEBUG_ENABLED = new FastProperty.BooleanProperty("netflix.astyanax.debugEnabled", true);

    /**
     * Per-host state; every field is atomic so callbacks on different threads can update it
     * without a lock, and only setIsUp is synchronized because it changes two fields together.
     */
    private class HostStatsImpl implements HostStats {
    	/**
    	 * Held in an AtomicReference because onHostAdded and onHostReactivated replace it through
    	 * setPool on an existing entry.
    	 */
    	private AtomicReference<HostConnectionPool<?>> pool 		= new AtomicReference<HostConnectionPool<?>>();
    	/**
    	 * Starts false, so the setIsUp(true) that onHostAdded makes right after creation counts as
    	 * the first up transition.
    	 */
    	private AtomicBoolean isUp 			= new AtomicBoolean(false);
    	private AtomicBoolean isInRing		= new AtomicBoolean(false);
    	private final Date timeCreated		= new Date();
    	/**
    	 * Set at creation and reset on every up/down transition, so it marks the last state change
    	 * in either direction.
    	 */
    	private AtomicLong timeUpSince		= new AtomicLong(System.currentTimeMillis());
    	private AtomicLong requestCount 	= new AtomicLong(0);
    	private AtomicLong errorCount 		= new AtomicLong(0);
    	private AtomicLong connCreated 		= new AtomicLong(0);
    	private AtomicLong connDestroyed 	= new AtomicLong(0);
    	private AtomicLong connCreateFailed = new AtomicLong(0);
    	private AtomicLong upCounts 		= new AtomicLong(0);
    	private AtomicLong downCounts 		= new AtomicLong(0);
    	private AtomicLong poolExhausted	= new AtomicLong(0);
    	/**
    	 * Lets only the first of a run of connect failures be logged; incConnectionsCreated
    	 * re-arms it.
    	 */
    	private AtomicBoolean isFirstErrorMessage = new AtomicBoolean(true);
    	
    	public HostStatsImpl(HostConnectionPool<?> pool) {
    		this.pool.set(pool);
    	}

    	/**
    	 * compareAndSet(!isUp, isUp) succeeds only on a real change, so repeats are ignored: false
    	 * then true gives upCounts 1, a second true leaves upCounts and timeUpSince as they are,
    	 * and a later false gives downCounts 1.
    	 */
    	public synchronized void setIsUp(boolean isUp) { 
    		if (this.isUp.compareAndSet(!isUp, isUp)) {
    	    	timeUpSince.set(System.currentTimeMillis());
        		if (isUp) {
        			upCounts.incrementAndGet();
        		}
        		else {
        			downCounts.incrementAndGet();
        		}
    		}
    	}

    	public void setIsInRing(boolean isInRing) { 
    		this.isInRing.set(isInRing);
    	}
    	
    	private void incErrorCount() { 
    		errorCount.incrementAndGet();
    	}
    	
    	private void incSuccessCount() { 
    		requestCount.incrementAndGet();
    	}

    	/**
    	 * Re-arming the flag here means a success between failures lets the next failure be logged
    	 * again.
    	 */
    	private void incConnectionsCreated() {
    		isFirstErrorMessage.set(true);
    		connCreated.incrementAndGet();
    	}

    	private void incConnectionsDestroyed() {
    		connDestroyed.incrementAndGet();
    	}
    	
    	/**
    	 * Example: three failed connects in a row give connCreateFailed 3 but one warning; after a
    	 * successful connect the next failure warns again.
    	 */
    	public void incConnectionCreatedFailed(Exception e) { 
    		connCreateFailed.incrementAndGet();
            if (isFirstErrorMessage.compareAndSet(true, false)) {
                LOG.warn("[" + monitorName + "] ConnectFailed: " + e.getMessage());
            }
    	}
    	
    	public void incPoolExhausted() {
    		poolExhausted.incrementAndGet();
    	}

		@Override
		public boolean isUp() {
			return isUp.get();
		}

		@Override
		public boolean isInRing() {
			return isInRing.get();
		}

		@Override
		public Date getTimeCreated() {
			return timeCreated;
		}

		/**
		 * Milliseconds since the last up/down transition, or since creation if none, e.g. a change
		 * at 1000 read at 4500 gives 3500, whether the host is up or down.
		 */
		@Override
		public long getUpTime() {
			return System.currentTimeMillis() - timeUpSince.get();
		}

		@Override
		public HostConnectionPool<?> getPool() {
			return pool.get();
		}

		@Override
		public long getSuccessCount() {
			return requestCount.get();
		}

		@Override
		public long getErrorCount() {
			return errorCount.get();
		}

		@Override
		public long getConnectionsCreated() {
			return connCreated.get();
		}

		@Override
		public long getConnectionsClosed() {
			return connDestroyed.get();
		}

		@Override
		public long getConnectionsCreateFailed() {
			return connCreateFailed.get();
		}

		@Override
		public long getTimesUp() {
			return upCounts.get();
		}

		@Override
		public long getTimesDown() {
			return downCounts.get();
		}

		@Override
		public void setPool(HostConnectionPool<?> pool) {
			this.pool.set(pool);
		}
		
    }
    
    /**
     * Entries are never removed by the shown code; onHostRemoved only marks them out of the ring,
     * so getHostDownCount and toString still iterate them.
     */
    private final NonBlockingHashMap<Host, HostStats> hosts;
    
    /**
     * The constructor registers at once, so counters are published as soon as the object exists;
     * shutdown undoes this.
     */
    public NetflixConnectionPoolMonitor(String monitorName) {
        this.monitorName = monitorName;
        this.hosts = new NonBlockingHashMap<Host, HostStats>();
		this.start();
    }
    
    public void start() {
        MonitorRegistry.getInstance().registerObject(this);
    }
    
    public void shutdown() {
        MonitorRegistry.getInstance().unRegisterObject(this);
    }
    
    /**
     * A NotFoundException is counted only in notFoundCounter, not as a failure or per-host error;
     * any other reason is classified by trackError, which tolerates the null stats returned for an
     * unknown host.
     */
    @Override
    public void incOperationFailure(Host host, Exception reason) {
        if (reason instanceof NotFoundException) {
        	notFoundCounter.incrementAndGet();
        }
        else {
        	trackError(getHostStats(host, null), reason);
        	operationFailureCounter.incrementAndGet();
        }
    }

    /**
     * The global success count always rises; the host's count rises only if the host already has
     * an entry, since a null pool never creates one.
     */
    @Override
    public void incOperationSuccess(Host host, long latency) {
    	HostStatsImpl stats = getHostStats(host, null);
    	if (stats != null) {
    		stats.incSuccessCount();
    	}
        operationSuccessCounter.incrementAndGet();
    }
    
    /**
     * Host and delay are not used; only the global counter moves.
     */
    @Override
    public void incConnectionBorrowed(Host host, long delay) {
        connectionBorrowedCounter.incrementAndGet();
    }
    
    @Override
    public void incConnectionReturned(Host host) {
        connectionReturnCounter.incrementAndGet();
    }
    
    /**
     * Passing the pool creates the entry if missing or replaces its pool, then marks the host in
     * ring and up; hostAddedCounter rises even for a host already known, so getHostCount counts
     * add events.
     */
    @Override
    public void onHostAdded(Host host, HostConnectionPool<?> pool) {
    	hostAddedCounter.incrementAndGet();
    	HostStatsImpl stats = getHostStats(host, pool);
    	if (stats != null) {
        	stats.setIsInRing(true);
        	stats.setIsUp(true);
    	}
        LOG.info("[" + monitorName + "] HostAdded: " + host);
    }
    
    /**
     * The entry stays in the map but is marked out of the ring and down, which counts a down
     * transition if it was up.
     */
    @Override
    public void onHostRemoved(Host host) {
    	hostRemovedCounter.incrementAndGet();
    	HostStatsImpl stats = getHostStats(host, null);
    	if (stats != null) {
        	stats.setIsInRing(false);
        	stats.setIsUp(false);
    	}
        LOG.info("[" + monitorName + "] HostRemoved: " + host);
    }
    
    /**
     * The host stays in the ring, so getHostDownCount counts it until it is reactivated; a null
     * reason is logged as the text "null".
     */
    @Override
    public void onHostDown(Host host, Exception reason) {
    	HostStatsImpl stats = getHostStats(host, null);
    	if (stats != null) {
    		stats.setIsUp(false);
    	}
    	hostDownCounter.incrementAndGet();
    	
    	LOG.warn("[" + monitorName + "] HostDown: " + host + " " + (reason != null ? reason.getMessage() : "null"));
    }
    
    /**
     * Same effect on the entry as onHostAdded, but hostAddedCounter is left alone so getHostCount
     * does not grow.
     */
    @Override
    public void onHostReactivated(Host host, HostConnectionPool<?> pool) {
    	HostStatsImpl stats = getHostStats(host, pool);
    	if (stats != null) {
    		stats.setIsUp(true);
    		stats.setIsInRing(true);
    	}
    	hostReactivatedCounter.incrementAndGet();
    	LOG.info("[" + monitorName + "] " + host);
    }
    
    /**
     * Borrowed minus returned, e.g. 20 borrowed and 17 returned gives 3 busy.
     */
    @Monitor(dataSourceName="NumOfConnectionsBusy", type=DataSourceType.GAUGE)
    public long getNumBusyConnections() {
        return connectionBorrowedCounter.get() - connectionReturnCounter.get();
    }
    
    @Monitor(dataSourceName="NumOfConnectionsOpen", type=DataSourceType.GAUGE)
    public long getNumOpenConnections() {
        // Derived from two counters, e.g. 12 created and 9 closed gives 3 open.
        return connectionCreatedCounter.get() - connectionClosedCounter.get();
    }
    
    /**
     * The global count always rises; the host's count rises only for a known host, and also
     * re-arms its connect-failure warning.
     */
    @Override
    public void incConnectionCreated(Host host) {
        connectionCreatedCounter.incrementAndGet();
    	HostStatsImpl stats = getHostStats(host, null);
    	if (stats != null) {
    		stats.incConnectionsCreated();
    	}
    }
    
    @Override
    public void incConnectionClosed(Host host, Exception reason) {
        connectionClosedCounter.incrementAndGet();
    	HostStatsImpl stats = getHostStats(host, null);
    	if (stats != null) {
    		stats.incConnectionsDestroyed();
    	}
    }
    
    /**
     * For an unknown host there is no per-host flag, so every failure is warned; for a known host
     * only the first of a run is.
     */
    @Override
    public void incConnectionCreateFailed(Host host, Exception e) {
    	HostStatsImpl stats = getHostStats(host, null);
    	if (stats != null) {
    		stats.incConnectionCreatedFailed(e);
    	}
    	else {
            LOG.warn("[" + monitorName + "] ConnectFailed: " + e.getMessage());
    	}
    	connectionCreateFailedCounter.incrementAndGet();
    }

    /**
     * Failovers caused by HostDownException are dropped entirely: not classified, not counted per
     * host and not added to failoverCounter.
     */
    @Override
    public void incFailover(Host host, Exception reason) {
    	if (reason instanceof HostDownException) {
    		return;
    	}
        trackError(getHostStats(host, null), reason);
        failoverCounter.incrementAndGet();
    }

    /**
     * Counts the error on the host, logs it, then adds it to the first matching type counter; the
     * chain stops at the first match, so an exception matching several types is counted once,
     * under the earliest test.
     */
    private void trackError(HostStatsImpl stats, Exception reason) {
    	if (stats != null) {
    		stats.incErrorCount();
    	}
    	
    	// Dead-connection errors always warn; other errors are logged at info only while
    	// PROP_DEBUG_ENABLED is true.
    	if (reason instanceof IsDeadConnectionException) {
            LOG.warn("[" + monitorName + "] Error: " + reason.getMessage());
    	}
        else if (PROP_DEBUG_ENABLED.get()) {
            LOG.info("[" + monitorName + "] Error: " + reason.getMessage());        	
        }
    	
        if (reason instanceof PoolTimeoutException) {
            poolExhaustedCounter.incrementAndGet();
            if (stats != null) {
            	stats.incPoolExhausted();
            }
        }
        else if (reason instanceof TimeoutException) {
            socketTimeoutCounter.incrementAndGet();
        }
        else if (reason instanceof OperationTimeoutException) {
            operationTimeoutCounter.incrementAndGet();
        }
        else if (reason instanceof BadRequestException) {
            badRequestCounter.incrementAndGet();
        }
        else if (reason instanceof NoAvailableHostsException) {
            noHostsCounter.incrementAndGet();
        }
        else if (reason instanceof InterruptedOperationException) {
            interruptedCount.incrementAndGet();
        }
        else if (reason instanceof HostDownException) {
        	hostDownCount.incrementAndGet();
        }
        else if (reason instanceof TransportException) {
            transportErrorCount.incrementAndGet();
        }
        else {
            // Anything not matched above is logged with its stack trace and counted as unknown.
            LOG.error("Unknown operation error", reason);
            unknownErrorCounter.incrementAndGet();
        }
    }
    
    /**
     * Returns the host's entry, creating it only when a pool is given and otherwise returning
     * null, so every caller must check for null. putIfAbsent makes racing creators agree on one
     * entry; a loser's new object is discarded. An existing entry gets the given pool swapped in.
     */
    private HostStatsImpl getHostStats(Host host, HostConnectionPool<?> pool) {
    	HostStats stats = this.hosts.get(host);
    	if (stats == null) {
    		if (pool == null) {
    			return null;
    		}
    		HostStats newStats = new HostStatsImpl(pool);
    		stats = this.hosts.putIfAbsent(host, newStats);
    		if (stats==null) {
    			stats = newStats;
    		}
    	}
    	else if (pool != null) {
    		stats.setPool(pool);
    	}
    	return (HostStatsImpl)stats;
    }
    
    /**
     * Returns the live map, not a copy, so callers see host entries as they change.
     */
    @Override
    public Map<Host, HostStats> getHostStats() {
    	return hosts;
    }
    
    @Override
    public long getOperationFailureCount() {
        return operationFailureCounter.get();
    }

    @Override
    public long getOperationSuccessCount() {
        return operationSuccessCounter.get();
    }

    @Override
    public long getNoHostCount() {
        return noHostsCounter.get();
    }

    @Override
    public long getConnectionCreatedCount() {
        return connectionCreatedCounter.get();
    }

    @Override
    public long getConnectionClosedCount() {
        return connectionClosedCounter.get();
    }

    @Override
    public long getConnectionCreateFailedCount() {
        return connectionCreateFailedCounter.get();
    }

    @Override
    public long getConnectionBorrowedCount() {
        return connectionBorrowedCounter.get();
    }

    @Override
    public long getConnectionReturnedCount() {
        return connectionReturnCounter.get();
    }

    @Override
    public long getPoolExhaustedTimeoutCount() {
        return poolExhaustedCounter.get();
    }
    
    @Override
    public long getOperationTimeoutCount() {
        return operationTimeoutCounter.get();
    }

    @Override
    public long getFailoverCount() {
        return failoverCounter.get();
    }

    public long getSocketTimeoutCount() {
        return socketTimeoutCounter.get();
    }

    public long getUnknownErrorCount() {
        return unknownErrorCounter.get();
    }

    public long getBadRequestCount() {
        return badRequestCounter.get();
    }

    public long notFoundCount() {
        return notFoundCounter.get();
    }
    
    public long getInterruptedCount() {
        return interruptedCount.get();
    }
    
    /**
     * Add events minus remove events, e.g. 5 adds and 1 remove give 4.
     */
    @Monitor(dataSourceName="NumOfHosts", type=DataSourceType.GAUGE)
    public long getHostCount() {
        return getHostAddedCount() - getHostRemovedCount();
    }
    
    /**
     * Example: 4 hosts with 1 down in the ring gives (4 - 1) / 4 = 0.75; with no hosts it returns
     * 0 instead of dividing by zero.
     */
    @Monitor(dataSourceName="RatioOfUpHosts", type=DataSourceType.GAUGE)
    public double getHostUpRatio() {
        double total = (double) getHostCount();
        double dn = (double) getHostDownCount();
        if (total == 0.0)
        	return 0;
        return (total - dn) / total;
    }

    public long getHostAddedCount() {
        return hostAddedCounter.get();
    }
    
    public long getHostRemovedCount() {
        return hostRemovedCounter.get();
    }
    
    /**
     * Computed by scanning the map each call rather than from hostDownCounter, so it reflects
     * current state, e.g. entries A up, B down in ring, C removed give 1.
     */
    public long getHostDownCount() {
    	int dnCount = 0;
    	for (Map.Entry<Host, HostStats> host : this.hosts.entrySet()) {
    		// Only hosts still in the ring that are down count; removed hosts are skipped.
    		if (host.getValue().isInRing()	&& !host.getValue().isUp()) {
    			dnCount++;
    		}
    	}  	
        return dnCount; 
    }
    
    /**
     * Sums active and idle connections over every host pool and lists each pool; the AtomicLong
     * fields are appended by their string value.
     */
    @Override
    public String toString() {
    	int totalActive = 0;
    	int totalIdle   = 0;
    	StringBuilder sbHosts = new StringBuilder();
    	boolean first = true;
    	for (Map.Entry<Host, HostStats> h : hosts.entrySet()) {
    		// Any exception for one host, such as from the cast or the pool calls, is swallowed so
    		// that host is skipped and the rest are still reported.
    		try {
    			HostStatsImpl host = (HostStatsImpl) h.getValue();
    			if (!first)
    				sbHosts.append(",");
    			first = false;
    			
    			totalActive += host.getPool().getActiveConnectionCount();
    			totalIdle   += host.getPool().getIdleConnectionCount();
    			sbHosts.append(host.getPool());
    		}
    		catch (Exception e) {
    			
    		}
    	}
    	
    	return new StringBuilder()
    		.append("NetflixConnectionPoolMonitor[")
    		.append("busy=").append(totalActive-totalIdle)
    		.append(",open=").append(getNumOpenConnections())
    		.append(",failover=").append(failoverCounter.get())
    		.append(",idle=").append(totalIdle)
    		.append(",busyCounter=").append(getNumBusyConnections())
    		.append(",opSuccess=").append(operationSuccessCounter)
    		.append(",opFailure=").append(operationFailureCounter)
    		.append(",connBorrow=").append(connectionBorrowedCounter)
    		.append(",connReturn=").append(connectionReturnCounter)
    		.append(",noHosts=").append(noHostsCounter)
    		.append(",connError=").append(connectionErrorCounter)
    		.append(",hostTimeoutCounter=").append(operationTimeoutCounter)
    		.append(",hostDownCounter=").append(hostDownCounter)
    		.append(",poolExhaustedTimeout=").append(poolExhaustedCounter)
    		.append(",connCreated=").append(connectionCreatedCounter)
    		.append(",connClosed=").append(connectionClosedCounter)
    		.append(",connCreateFailed=").append(connectionCreateFailedCounter)
    		.append(",hosts=(").append(sbHosts.toString()).append(")")
    		.append("]")
    		.toString();
    }
    
	/**
	 * Hosts counted by add/remove events minus those in the ring and down, e.g. 4 - 1 = 3.
	 */
	public long getHostActiveCount() {
		return getHostCount() - getHostDownCount();
	}

	public long getTransportErrorCount() {
		return transportErrorCount.get();
	}
}
