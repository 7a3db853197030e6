/*
 * Builds an Astyanax client configuration from properties named under a prefix. When a property is
 * absent, it falls back to the constructor arguments or to the values the parent already holds.
 * The constructor normalizes the prefix, reads each setting through NetflixConfiguration, applies
 * it with the parent's setters, and finally builds the async thread pool. Any failure along the
 * way is logged and rethrown unchecked, so a bad value stops construction. Cluster name, keyspace
 * name and the fail-on-cluster-not-found flag are kept in this class rather than in the parent.
 */
package com.netflix.cassandra.config;

import com.google.common.base.CaseFormat;
import com.google.common.base.Preconditions;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolType;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.util.concurrent.NFExecutorPool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class PropertyAstyanaxConfigurationImpl
                extends AstyanaxConfigurationImpl {
    private static ILog LOG = LogManager.getLogger(PropertyAstyanaxConfigurationImpl.class);

    private String clusterName;
    private String keyspaceName;

    /**
     * Setting keys. Each constant's name is converted to lower camel case once, so
     * AUTO_DISCOVERY_DELAY_IN_SECONDS becomes "autoDiscoveryDelayInSeconds", and the constructor
     * puts the prefix in front of it.
     */
    public enum Property {

        MAX_ASYNC_THREADS,
        MIN_ASYNC_THREADS,
        READ_CONSISTENCY,
        WRITE_CONSISTENCY,
        CLOCK_RESOLUTION,
        AUTO_DISCOVERY_DELAY_IN_SECONDS,
        AUTO_DISCOVERY,
        CONNECTION_POOL,
        CLUSTER_NAME,
        KEYSPACE_NAME,
        FAIL_ON_CLUSTER_NOT_FOUND,
        CQL_VERSION,
        ;
        
        private String lowerCamelCase;
        
        private Property() {
            lowerCamelCase = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, this.toString());
        }
        
        public String getName() {
            return lowerCamelCase;
        }
    }
    
    /**
     * Starts as true, and the constructor overwrites it with the property value, which also
     * defaults to true.
     */
    private Boolean failOnClusterNotFound = true;
    
    public PropertyAstyanaxConfigurationImpl(String clusterName, String keyspaceName, String propertyPrefix) throws ConnectionException {
        super();
        
        // Ensures exactly one dot between the prefix and the key: "cass" becomes "cass.", giving
        // keys like "cass.readConsistency", while a prefix already ending in "." is left as is.
        if (!StringUtils.endsWith(propertyPrefix, ".")) {
            propertyPrefix += ".";
        }
        
        // Stored before the lookups so that these arguments serve as the defaults for the cluster
        // and keyspace properties below.
        this.clusterName  = clusterName;
        this.keyspaceName = keyspaceName;
        
        try {
            NetflixConfiguration config = NetflixConfiguration.getInstance();
            
            setClusterName(
                    config.getString(
                            propertyPrefix + Property.CLUSTER_NAME.getName(),
                            clusterName));
            
            setKeyspaceName(
                    config.getString(
                            propertyPrefix + Property.KEYSPACE_NAME.getName(),
                            keyspaceName));
            
            // valueOf needs the exact enum constant name, such as CL_LOCAL_QUORUM. Any other text
            // throws, which fails construction through the catch below.
            setDefaultReadConsistencyLevel(
                    ConsistencyLevel.valueOf(
                            config.getString(
                                    propertyPrefix + Property.READ_CONSISTENCY.getName(), 
                                    ConsistencyLevel.CL_LOCAL_QUORUM.toString())));

            setDefaultWriteConsistencyLevel(
                    ConsistencyLevel.valueOf(
                            config.getString(
                                    propertyPrefix + Property.WRITE_CONSISTENCY.getName(), 
                                    ConsistencyLevel.CL_LOCAL_QUORUM.toString())));

            setDiscoveryDelayInSeconds(
                    config.getInt(
                            propertyPrefix + Property.AUTO_DISCOVERY_DELAY_IN_SECONDS.getName(), 
                            30));
            // Discovery type, pool type and CQL version default to what the parent already holds,
            // so an absent property leaves each of them unchanged.
            setDiscoveryType(
                    NodeDiscoveryType.valueOf(
                            config.getString(
                                    propertyPrefix + Property.AUTO_DISCOVERY.getName(), 
                                    getDiscoveryType().name())));
            
            setConnectionPoolType(
                    ConnectionPoolType.valueOf(
                            config.getString(
                                    propertyPrefix + Property.CONNECTION_POOL.getName(), 
                                    getConnectionPoolType().name())));
            
            setCqlVersion(
                config.getString(
                	propertyPrefix + Property.CQL_VERSION.getName(), 
                	getCqlVersion()
                ));

            failOnClusterNotFound = config.getBoolean(
                    propertyPrefix + Property.FAIL_ON_CLUSTER_NOT_FOUND.getName(), 
                    true);
            
            int maxThreads = config.getInt(
                    propertyPrefix + Property.MAX_ASYNC_THREADS.getName(), 
                    20);

            int minThreads = config.getInt(
                    propertyPrefix + Property.MIN_ASYNC_THREADS.getName(), 
                    5);
            
            // The defaults 5 and 20 pass. A minimum of 10 with a maximum of 8 throws
            // IllegalArgumentException, which the catch wraps like any other error.
            Preconditions.checkArgument(minThreads <= maxThreads, "Min threads " + minThreads + " must be smaller than mux threads " + maxThreads);
            
            // The pool is named from the prefix, for example "cass.ThreadPool", and its
            // LinkedBlockingQueue is created without a capacity, so it is unbounded.
            setAsyncExecutor(new NFExecutorPool(
                    propertyPrefix + "ThreadPool",
                    minThreads, 
                    maxThreads,
                    10, 
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>()));
        } catch (Exception e) {
            LOG.warn(e);
            // Every failure, checked or unchecked, leaves as a RuntimeException, so no partly
            // configured instance is returned.
            throw new RuntimeException(e);
        }
        
        // Logged only after every setting has been applied, so it reflects the final values.
        LOG.info(this.toString());
    }

    public String getKeyspaceName() {
        return keyspaceName;
    }
    
    public String getClusterName() {
        return clusterName;
    }
    
    public boolean getFailOnClusterNotFound() {
        return failOnClusterNotFound;
    }
    
    public void setKeyspaceName(String keyspaceName) {
        this.keyspaceName = keyspaceName;
    }
    
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }
}
