/*
 * Keeps a registry of started Astyanax keyspace and cluster contexts for Cassandra access. Each
 * context is keyed by its cluster and keyspace names or by a property prefix. The registry is
 * reachable through a library-mode singleton and through an injected instance. Properties are
 * loaded once, and initLibrary resolves a discovery client and registers a status page renderer
 * that reads the same two maps. The register methods build each context from prefix-scoped
 * properties, start it and store it. Lookups read the concurrent maps without locking, while
 * registration, removal and shutdown are synchronized, and shutdownLibrary stops every stored
 * context and empties both maps.
 */
package com.netflix.cassandra;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Cluster;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;
import com.netflix.cassandra.config.PropertyAstyanaxConfigurationImpl;
import com.netflix.cassandra.config.PropertyConnectionPoolConfigurationImpl;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.EurekaInjectionManager;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.library.NFLibraryManager;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.renderers.BasePageRenderer;
import com.netflix.server.base.status.StatusRegistry;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * The lifecycle flags below are static, so the library-mode instance and any injected instance
 * share them: the first instance to call initLibrary or shutdownLibrary is the only one that runs
 * the guarded body.
 */
@Singleton
@NFProperties("nfastyanax")
public class NFAstyanaxManager implements INFLibrary {
    public static final String libraryName = "nfastyanax";
    public static ILog LOG = LogManager.getLogger(NFAstyanaxManager.class);

    /**
     * Keyed by "cluster.keyspace" from registerKeyspace or by the raw property prefix from
     * registerKeyspaceUsingProperties; the same map object is handed to the status renderer, so
     * new entries appear there without re-registration.
     */
    private final Map<String, AstyanaxContext<Keyspace>> keyspaces = Maps.newConcurrentMap();
    private final Map<String, AstyanaxContext<Cluster>> clusters = Maps.newConcurrentMap();
    private AtomicReference<AstyanaxBasePageRendererImpl> renderer = new AtomicReference<AstyanaxBasePageRendererImpl>();
    /**
     * Created eagerly for library mode; the injected constructor sets it back to null.
     */
    private static volatile NFAstyanaxManager _instance = new NFAstyanaxManager();
    private static final AtomicBoolean propLoaded = new AtomicBoolean();
    private static final AtomicBoolean inited = new AtomicBoolean();
    private static final AtomicBoolean alreadyShutDown = new AtomicBoolean();
    private DiscoveryClient discoveryClient;
    private final EurekaInjectionManager eurekaManager;
    
    public static NFAstyanaxManager getInstance() {
        // In dependency-injection mode the static instance may already have been cleared, so
        // callers there must get the manager from the injector.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
        return _instance;
    }
    
    @Inject
    public NFAstyanaxManager(EurekaInjectionManager eurekaManager) {
        // Clearing the static makes getInstance return null once an injected manager has been
        // built.
        _instance = null;
        this.eurekaManager = eurekaManager;
    }
    
    private NFAstyanaxManager() {
        // With no injected Eureka manager, initLibrary falls back to the global DiscoveryManager
        // for its client.
        this.eurekaManager = null;
    }
    
    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public synchronized void loadProperties(Properties props, boolean shouldLoadConfigToSystemProps) throws NFLibraryException {
        // Runs at most once until shutdownLibrary resets the flag; later calls are ignored even
        // when they pass different props.
        if (propLoaded.compareAndSet(false, true)) {
            try {
                Properties appSpecificOverrideProps = new Properties();
                if (props != null)
                    appSpecificOverrideProps.putAll(props);
                NFLibraryHelper.loadCascadedConfiguration(getLibraryName(), appSpecificOverrideProps, shouldLoadConfigToSystemProps);
            } catch (ConfigurationException e) {
                // Both configuration failures are wrapped so that callers handle a single
                // exception type.
                throw new NFLibraryException(e);
            } catch (FileNotFoundException e) {
                throw new NFLibraryException(e);
            }
        }
    }

    @Override
    @PostConstruct    
    public synchronized void initLibrary() throws NFLibraryException {
        if (inited.compareAndSet(false, true)) {
            LOG.info("Initializing Library:" + libraryName);
            // Registered before the discovery lookup, so the status page exists even when
            // discovery fails.
            registerStatusPage();
            
            try {
                if (null != eurekaManager) {
                    discoveryClient = eurekaManager.getDiscoveryClient();
                }
                else {
                    discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
                }
                
                // A null client is turned into an exception so that the single warning path below
                // handles it too.
                if (discoveryClient == null)
                    throw new Exception("Failed to get DiscoveryClient from DiscoveryManager");
            }
            catch (Exception e) {
                // The failure is only logged and discoveryClient stays null; createKeyspaceClient
                // then rejects any keyspace whose configuration asks to fail when the cluster is
                // not found.
                LOG.warn("Failed to load discovery client.  ", e);
            }
        }
    }
    
    private void registerStatusPage() {
        // The pre-check avoids building a renderer on every registration, and compareAndSet lets
        // only one renderer be registered when two callers pass the check together.
        if (renderer.get() == null) {
            AstyanaxBasePageRendererImpl renderer = new AstyanaxBasePageRendererImpl(keyspaces, clusters);
            if (this.renderer.compareAndSet(null, renderer)) {
                StatusRegistry.getInstance().registerStatusRenderer(renderer);
            }
        }
    }

    @Override
    @PreDestroy
    public synchronized void shutdownLibrary() throws NFLibraryException {
        LOG.info("Shutting down Library:" + getLibraryName());
        // The flag is never reset, so a second shutdown only logs.
        if (alreadyShutDown.compareAndSet(false, true)) {
            // shutdown all keyspaces
            for (Map.Entry<String, AstyanaxContext<Keyspace>> keyspace : keyspaces.entrySet()) {
                keyspace.getValue().shutdown();
            }
            keyspaces.clear();
            for (Map.Entry<String, AstyanaxContext<Cluster>> cluster : clusters.entrySet()) {
                cluster.getValue().shutdown();
            }
            clusters.clear();
            // Reset so that loadProperties can load configuration again; inited stays set.
            propLoaded.set(false);
        }
    }

    @Override
    public Properties getLibraryProperties() throws NFLibraryException {
        try {
            return NFLibraryManager.getLibraryNamedProperties(this.getClass());
        } catch (ConfigurationException e) {
            throw new NFLibraryException(e);
        } catch (FileNotFoundException e) {
            throw new NFLibraryException(e);
        }
    }

    public synchronized Keyspace registerKeyspaceUsingProperties(String propertyPrefix) throws ConnectionException {
        // The prefix itself is the map key: prefix "myks" reads properties under "myks.astyanax"
        // and is stored as "myks". Cluster and keyspace names then come from those properties,
        // since null is passed for both.
        if (keyspaces.containsKey(propertyPrefix))
            throw new RuntimeException("Keyspace " + propertyPrefix + " already exists");

        String propertiesPrefix = StringUtils.join(Arrays.asList(propertyPrefix, "astyanax"), ".");

        PropertyAstyanaxConfigurationImpl astyanaxConfig = new PropertyAstyanaxConfigurationImpl(null, null, propertiesPrefix);
        ConnectionPoolConfigurationImpl cpConfig = new PropertyConnectionPoolConfigurationImpl(propertiesPrefix);

        return createKeyspaceClient(propertyPrefix, astyanaxConfig, cpConfig).getEntity();
    }

    public synchronized Keyspace registerKeyspace(String clName, String ksName) throws ConnectionException {

        // Example: ("cl", "ks") gives key "cl.ks" and property prefix "cl.ks.astyanax".
        String key = getKeyspaceKey(clName, ksName);
        if (keyspaces.containsKey(key))
            throw new RuntimeException("Keyspace " + key + " already exists");

        String propertiesPrefix = StringUtils.join(Arrays.asList(clName, ksName, "astyanax"), ".");

        PropertyAstyanaxConfigurationImpl astyanaxConfig = new PropertyAstyanaxConfigurationImpl(clName, ksName, propertiesPrefix);

        ConnectionPoolConfigurationImpl cpConfig = new PropertyConnectionPoolConfigurationImpl(propertiesPrefix);
        return createKeyspaceClient(key, astyanaxConfig, cpConfig).getEntity();
    }

    private AstyanaxContext<Keyspace> createKeyspaceClient(String key, PropertyAstyanaxConfigurationImpl astyanaxConfig, ConnectionPoolConfigurationImpl cpConfig) {

        Preconditions.checkNotNull(astyanaxConfig, "Not Astyanx configuration specified");
        // A cluster name is required because it drives host discovery, the discovery check, the
        // tracers and the monitor name.
        Preconditions.checkNotNull(astyanaxConfig.getClusterName(), "No cluster name specified");

        NetflixDiscoveryHostSupplier supplier = null;
        try {
            // Discovery-based host supply is used only when no explicit seeds are configured;
            // otherwise supplier stays null and the builder receives null.
            String seeds = cpConfig.getSeeds();
            if (seeds == null || seeds.isEmpty()) {
                supplier = new NetflixDiscoveryHostSupplier(astyanaxConfig.getClusterName());
                // Called once up front so that a discovery failure surfaces here; any exception is
                // logged and the supplier is dropped, but the context is still built.
                supplier.get();
            }
        }
        catch (Exception e) {
            LOG.warn(e.getMessage());
            supplier = null;
        }

        // When failOnClusterNotFound is set, a missing discovery client and an unknown cluster
        // application are both fatal; when it is unset, neither is checked.
        if (null == discoveryClient && astyanaxConfig.getFailOnClusterNotFound()) {
            throw new RuntimeException("Failed to get discovery client.  Discovery and NFAstyanaxManager must be initialized.");
        }

        if (null != discoveryClient) {
            // verify the cluster exists
            if (astyanaxConfig.getFailOnClusterNotFound()) {
                if (null == discoveryClient.getApplication(astyanaxConfig.getClusterName())) {
                    throw new RuntimeException("Cluster " + astyanaxConfig.getClusterName() + " not found");
                }
            }
        }
        // Tracers and the pool monitor are labelled with the cluster and keyspace, and the monitor
        // name takes the form "cluster:keyspace".
        AstyanaxContext<Keyspace> keyspace = new AstyanaxContext.Builder().forCluster(astyanaxConfig.getClusterName()).forKeyspace(astyanaxConfig.getKeyspaceName())
                .withAstyanaxConfiguration(astyanaxConfig).withConnectionPoolConfiguration(cpConfig).withHostSupplier(supplier)
                .withTracerFactory(new NetflixKeyspaceTracers(astyanaxConfig.getClusterName(), astyanaxConfig.getKeyspaceName()))
                .withConnectionPoolMonitor(new NetflixConnectionPoolMonitor(astyanaxConfig.getClusterName() + ":" + astyanaxConfig.getKeyspaceName())).buildKeyspace(ThriftFamilyFactory.getInstance());
        try {
            keyspace.start();
        }
        finally {
            // This runs in finally, so the context is stored and the status page registered even
            // when start throws. The key is then taken, and a repeated register call fails with
            // "already exists" until unregisterKeyspace removes it.
            keyspaces.put(key, keyspace);
            registerStatusPage();
        }
        return keyspace;
    }

    public void unregisterKeyspace(String clName, String ksName) {
        unregisterKeyspace(getKeyspaceKey(clName, ksName));
    }

    public synchronized void unregisterKeyspace(String keyPrefix) {

        // The key must match the form it was stored under: "cl.ks" from registerKeyspace, or the
        // raw prefix from registerKeyspaceUsingProperties.
        AstyanaxContext<Keyspace> keyspace = keyspaces.remove(keyPrefix);
        if (keyspace != null) {
            keyspace.shutdown();
        }
        else {
            // A missing key is only logged, so unregistering twice does not throw.
            LOG.warn(String.format("Trying to unregister a non existent keyspace '%s'", keyPrefix));
        }
    }

    public Keyspace getKeyspace(String clName, String ksName) throws ConnectionException {
        String key = getKeyspaceKey(clName, ksName);

        // Lock-free fast path for a keyspace that is already registered.
        AstyanaxContext<Keyspace> keyspace = keyspaces.get(key);
        if (null != keyspace)
            return keyspace.getEntity();

        synchronized (NFAstyanaxManager.class) {
            // Re-checked under the lock so that two callers who both missed do not both register,
            // since registerKeyspace would throw on the second.
            keyspace = keyspaces.get(key);
            if (null != keyspace)
                return keyspace.getEntity();
            return registerKeyspace(clName, ksName);
        }
    }

    public Keyspace getRegisteredKeyspace(String clName, String ksName) {
        return getRegisteredKeyspace(getKeyspaceKey(clName, ksName));
    }

    public Keyspace getRegisteredKeyspace(String key) {
        // Never registers anything; returns null for an unknown key.
        AstyanaxContext<Keyspace> keyspace = keyspaces.get(key);
        if (keyspace == null)
            return null;
        else
            return keyspace.getEntity();
    }

    public synchronized Cluster registerCluster(String clName) throws ConnectionException {
        String key = getClusterKey(clName);

        // Unlike registerNamedCluster, an existing entry is an error here.
        AstyanaxContext<Cluster> cluster = clusters.get(key);
        if (null != cluster)
            throw new RuntimeException("Cluster " + key + " already registered");

        // Example: "cl" reads its properties under "cl.astyanax".
        String propertiesPrefix = StringUtils.join(Arrays.asList(clName, "astyanax"), ".");

        PropertyAstyanaxConfigurationImpl astyanaxConfig = new PropertyAstyanaxConfigurationImpl(clName, null, propertiesPrefix);
        ConnectionPoolConfigurationImpl cpConfig = new PropertyConnectionPoolConfigurationImpl(propertiesPrefix);

        // Clusters always use the discovery host supplier, whatever seeds are configured.
        cluster = new AstyanaxContext.Builder().forCluster(astyanaxConfig.getClusterName()).withAstyanaxConfiguration(astyanaxConfig).withConnectionPoolConfiguration(cpConfig)
                .withHostSupplier(new NetflixDiscoveryHostSupplier(astyanaxConfig.getClusterName()))
                .withTracerFactory(new NetflixKeyspaceTracers(astyanaxConfig.getClusterName()))
                .withConnectionPoolMonitor(new NetflixConnectionPoolMonitor(astyanaxConfig.getClusterName())).buildCluster(ThriftFamilyFactory.getInstance());
        // The context is stored only after start returns, so a failed start leaves no entry,
        // unlike keyspace registration.
        cluster.start();
        clusters.put(key, cluster);
        registerStatusPage();

        return cluster.getEntity();
    }

    public synchronized Cluster registerNamedCluster(String key) throws ConnectionException {
        // An existing cluster under this key is returned as is, so repeated calls do not throw.
        AstyanaxContext<Cluster> cluster = clusters.get(key);
        if (null != cluster)
            return cluster.getEntity();

        String propertiesPrefix = StringUtils.join(Arrays.asList(key, "astyanax"), ".");

        // The cluster name comes from the properties under "key.astyanax", not from the key
        // itself.
        PropertyAstyanaxConfigurationImpl astyanaxConfig = new PropertyAstyanaxConfigurationImpl(null, null, propertiesPrefix);
        ConnectionPoolConfigurationImpl cpConfig = new PropertyConnectionPoolConfigurationImpl(propertiesPrefix);

        cluster = new AstyanaxContext.Builder().forCluster(astyanaxConfig.getClusterName()).withAstyanaxConfiguration(astyanaxConfig).withConnectionPoolConfiguration(cpConfig)
                .withHostSupplier(new NetflixDiscoveryHostSupplier(astyanaxConfig.getClusterName()))
                .withTracerFactory(new NetflixKeyspaceTracers(astyanaxConfig.getClusterName()))
                .withConnectionPoolMonitor(new NetflixConnectionPoolMonitor(astyanaxConfig.getClusterName())).buildCluster(ThriftFamilyFactory.getInstance());
        cluster.start();
        clusters.put(key, cluster);
        registerStatusPage();

        return cluster.getEntity();
    }
    
    @Deprecated
    public Cluster getCluster(String clName) throws ConnectionException {
        return getRegisteredCluster(clName);
    }

    public Cluster getRegisteredCluster(String clName) {
        // Looks up by the raw name, which matches getClusterKey's identity mapping.
        AstyanaxContext<Cluster> cluster = clusters.get(clName);
        if (cluster == null)
            return null;
        else
            return cluster.getEntity();
    }

    public synchronized void unregisterCluster(String clName) {
        AstyanaxContext<Cluster> cluster = clusters.remove(getClusterKey(clName));
        if (cluster != null) {
            cluster.shutdown();
        }
    }
    
    @Deprecated
    public void removeCluster(String clName) {
        unregisterCluster(clName);
    }
    
    @Deprecated
    public void shutdownKeyspace(String clName, String ksName) {
        unregisterKeyspace(clName, ksName);
    }

    public void writeToHtml(PrintWriter out) {
        AstyanaxBasePageRendererImpl renderer = this.renderer.get();
        // A renderer exists only after initLibrary or a registration; before that, nothing is
        // written.
        if (renderer != null)
            renderer.renderHtml(null, out);
    }

    public void writeToJson(PrintWriter out) {
        AstyanaxBasePageRendererImpl renderer = this.renderer.get();
        if (renderer != null)
            try {
                renderer.renderJson(null, out);
            } catch (Throwable e) {
                try {
                    // A rendering error becomes a JSON error in the output; a failure while
                    // writing that error is ignored, and the original error is logged.
                    BasePageRenderer.emitJsonError(out, e.getMessage());
                } catch (Exception e1) {
                }
                LOG.warn(e);
            }
    }

    private String getKeyspaceKey(String clName, String ksName) {
        // Shared by the register, get and unregister methods so that they all agree on the
        // "cluster.keyspace" key format.
        return StringUtils.join(new String[] { clName, ksName }, ".");
    }

    private String getClusterKey(String clName) {
        return clName;
    }
}
