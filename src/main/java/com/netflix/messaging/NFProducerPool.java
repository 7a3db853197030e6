/*
 * Lends JMS producers for one ESB handle out of a shared resource pool, and acts as the pool's
 * factory so that each producer it creates is bound to the handle's connection and destination.
 * The constructor builds the pool once; callers then pair getProducer with releaseProducer, while
 * refresh, stop, pause and resume change what later borrows see. The lock object serializes
 * borrowing, refreshing and stopping, and the paused and stopped flags gate each borrow through
 * validateStatus. A producers list mirrors the pool's creations and destructions, so getCount
 * reports how many producers are alive.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.pool.PoolableResourceFactory;
import com.netflix.pool.ResourceCreationException;
import com.netflix.pool.ResourceExcessDemandException;
import com.netflix.pool.ResourcePool;
import com.netflix.pool.ResourcePoolUnavailableException;

import java.util.ArrayList;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;

class NFProducerPool implements PoolableResourceFactory<NFProducer>{

    private static final ILog LOGGER = LogManager.getLogger(NFProducerPool.class);
    private int batchSize;
    private ResourcePool<NFProducer> pool = null;
    /**
     * Each producer built by createPoolableResource is added here and removed in
     * destroyPoolableResource; the list is allocated in createPool.
     */
    private ArrayList<NFProducer> producers = null;
    private static final String SLEEP_INTERVAL_MS = "netflix.messaging.producerPool.resourceCheckIntervalInMs";
    private static final String CLOSE_TIMEOUT_MS = "netflix.messaging.producerPool.closeWaitTimeInMs";
   
    protected int reconnectAttemptCount = 1;
    protected ESBHandle esbHandle = null;
    protected boolean stopped = false;
    protected boolean paused = false;
    protected boolean isRunning = false;
    /**
     * Guards getProducer, refresh and the wait in stop; releaseProducer does not take it, so
     * borrowed producers can come back while stop holds it.
     */
    protected Object lock = new Object();
    
    protected NFProducerPool(ESBHandle esbHandle, int batchSize, Properties propOverrides, String destinationName) {
        this.esbHandle = esbHandle;
        this.batchSize = batchSize;
        createPool(propOverrides, destinationName);

    }
    
    /**
     * The pool == null guard makes repeat calls no-ops. Overrides are copied into a fresh
     * Properties so the caller's object is left as it was, and any failure is rethrown as a
     * RuntimeException that aborts construction.
     */
    private synchronized void createPool(Properties propOverrides, String destinationName) {
        if (pool == null) {
           try {
            Properties p = new Properties();
            if (propOverrides != null) {
                p.putAll(propOverrides);
            }
            // When an id name is set, the destination is appended to it: for example, "msgpool"
            // with destination "Orders" becomes "msgpool: Orders", which tells apart the pools for
            // different destinations.
            String prop = p.getProperty("messaging.ResourcePool.id.name");
            if(prop != null) {
                prop = prop + ": " + destinationName;
                p.put("messaging.ResourcePool.id.name", prop);
            }
            producers = new ArrayList<NFProducer>();
            // When messaging artifacts must not be made on a separate thread, the pool's create
            // and destroy work is forced onto the calling thread, matching the synchronous
            // connection lookup in createPoolableResource.
            if (!NFMessagingPreferences.getMessagingArtifactsOnSeparateThread()) {
                // Dont allow resource pool to create itself on separate thread
                p.setProperty("messaging.ResourcePool.CreateResourceOnSeparateThread", "false");
                p.setProperty("messaging.ResourcePool.DestroyResourceOnSeparateThread", "false");
            }
            pool = ResourcePool.getResourcePool(this, "messaging-" + esbHandle.name, "messaging", p);
            pool.setLendMostRecentReturnedResource(false);
           } catch (Exception e) {
              throw new RuntimeException("Failed to initialise producer pool: ",e);
           }
        }
    }

    /**
     * Called by the pool to make one producer. The connection and destination come from the
     * handle, asynchronously unless artifacts are pinned to the calling thread, and the producer
     * is registered in producers before it is handed over. Any failure is logged and wrapped in
     * ResourceCreationException, which getProducer turns into a null result.
     */
    @Override
    public NFProducer createPoolableResource() throws ResourceCreationException {
        Connection connection = null;
        Destination destination = null;
        boolean connectionBroken = false;
        boolean asynchronous = true;
        try {
            if (!NFMessagingPreferences.getMessagingArtifactsOnSeparateThread()) {
                asynchronous = false;
            }
            connection = esbHandle.getConnection(asynchronous);
            destination = esbHandle.getDestination(asynchronous);
            NFProducer producer = new NFProducer(esbHandle.name, connection, destination, esbHandle.destinationName, esbHandle.monitorData, batchSize, esbHandle.deliveryMode, esbHandle.getWaitTimeToMarkConnBroken(), esbHandle.getReconnectTimeInterval());
            producers.add(producer);
            if (connectionBroken) {
                producer.setBroken(System.currentTimeMillis());
            }
            return producer;
        } catch (Exception e) {
            LOGGER.error("Error creating NFProducer for " + esbHandle.name + " and for destination " + esbHandle.destinationName, e);            
            throw new ResourceCreationException(e); 
        }
    }

    /**
     * Kills the producer before dropping it from producers; if kill throws, the producer stays in
     * the list and the JMSException surfaces as NFMessagingException.
     */
    @Override
    public void destroyPoolableResource(NFProducer resource) {
        try {
            resource.kill();
            producers.remove(resource);
        } catch (JMSException e) {
            throw new com.netflix.messaging.NFMessagingException(e);
        }
    }
    
    /**
     * Returns null rather than throwing when the pool cannot create, is unavailable or faces
     * excess demand, so callers must check the result; a paused or stopped pool throws
     * NFProducerException instead.
     */
    protected NFProducer getProducer() {
        synchronized(lock) {
            if (pool == null) {
                throw new RuntimeException("ResourcePool has been shutdown or not initialized for " + esbHandle.destinationName);
            }
            this.validateStatus();
            NFProducer producer = null;
            try {
                producer = pool.borrowResource();
                // A producer flagged after a failed commit or rollback is invalidated and replaced
                // by a second borrow; only one replacement is tried.
                if (producer.isRefreshOnBorrow()) {
                    LOGGER.info("Destroying and creating a new producer because of commit/rollback failure");
                    pool.invalidateResource(producer);
                    producer = pool.borrowResource();
                }
            } catch (ResourceCreationException e) {
                LOGGER.info("Could not create more producers");
            } catch (ResourcePoolUnavailableException e) {
                LOGGER.error(e);
            } catch (ResourceExcessDemandException e) {
                LOGGER.error(e);
            }
            return producer;
        }
    }
    
    /**
     * Skips a null producer, such as a failed getProducer result.
     */
    protected void releaseProducer(NFProducer producer) {
        if (pool != null && producer != null) {
            pool.returnResource(producer);
        }
    }
    
    protected void refresh() {
        try {
            LOGGER.info("Refreshing resources for :" + esbHandle.destinationName + " for server " + esbHandle.getJNDIUrl());
            // Holding the lock keeps any borrow from slipping in between closing the connection
            // and refreshing the pool; failures are only logged.
            synchronized(lock) {
                esbHandle.closeConnection();
                pool.refresh();
            }
        } catch (ResourceCreationException e) {
            LOGGER.error(e);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
    
    protected void stop() {
        try {
            LOGGER.info("Stopping Resource Pool for : " + esbHandle.name);
            long startTime = System.currentTimeMillis(); 
            // Both intervals come from preferences: for example, a wait of 5000 ms with a sleep of
            // 500 ms allows about ten polls before the pool is stopped, whether or not producers
            // are still borrowed.
            int sleepTime = NFMessagingPreferences.getIntProperty(SLEEP_INTERVAL_MS);
            int waitTime = NFMessagingPreferences.getIntProperty(CLOSE_TIMEOUT_MS);
            synchronized(lock) {
                // Setting stopped first makes validateStatus reject new borrows, and holding the
                // lock blocks getProducer for the whole wait.
                stopped = true;
                while (pool.getObjectsInUse() != 0 && System.currentTimeMillis() < startTime + waitTime) {
                    LOGGER.info("Waiting for objects to return :" + pool.getObjectsInUse());
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops waiting, going straight on to
                        // shutdown.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // The pool is stopped before the connection and factory are closed, and only then
                // is the status marked stopped; an exception at any step is logged and leaves the
                // later steps undone.
                pool.stop(true);
                esbHandle.closeConnection();
                esbHandle.closeFactory();
                esbHandle.monitorData.status = MonitorData.STATUS_STOPPED;
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Only sets the flag and status; producers already borrowed keep working, while new borrows
     * fail in validateStatus until resume.
     */
    protected void pause() {
        paused = true;
        esbHandle.monitorData.status = MonitorData.STATUS_PAUSED;
    }
    
    protected void resume() {
        paused = false;
        esbHandle.monitorData.status = MonitorData.STATUS_RUNNING;
    }
    
    /**
     * Paused is checked first, so a pool that is both paused and stopped reports the paused error.
     */
    protected void validateStatus() throws NFProducerException {
        if (paused) {
            throw new NFProducerException(NFProducerException.ERROR_PRODUCER_PAUSED);
        }
        if (stopped) {
            throw new NFProducerException(NFProducerException.ERROR_PRODUCER_STOPPED);
        }
    }

    public boolean isProcessing() {
        return !paused && !stopped && isRunning;
    }

    public int getCount() {
        return producers.size();
    }

    /**
     * Returns the live list, so changes made to it also change getCount.
     */
    public ArrayList<NFProducer> getProducers() {
        return producers;
    }
}
