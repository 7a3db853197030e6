/*
 * Manages the geoclient library in one of two modes, keeping the client and the policy it hands
 * out. In library mode the static instance is built by the private constructor, which takes its
 * pipeline executor from a holder class and its mapping registry from the registry's own static
 * instance. In dependency-injection mode the injected constructor supplies both and clears the
 * static instance. The client and policy are built together as a pair through the lazy creator, at
 * init time when the warmup flag is set and otherwise on the first getClient or getPolicy call.
 * Both are registered with Servo monitors when built and unregistered at shutdown.
 */
package com.netflix.geoclient;

import com.google.common.base.Preconditions;
import com.google.inject.Provider;
import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.dao.pipeline.PipelineExecutor;
import com.netflix.geoclient.dao.pipeline.PipelineExecutorArguments;
import com.netflix.geoclient.dao.pipeline.RibbonHostProvider;
import com.netflix.geoclient.dao.pipeline.SaasHostProvider;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.mapping_service.init.MappingRegistryLibrary;
import com.netflix.servo.monitor.Monitors;

import java.io.FileNotFoundException;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.configuration.ConfigurationException;

@Singleton
@NFProperties("geoclient")
public class GeoClientManager implements INFLibrary {
    private final MappingRegistryLibrary mappingRegistryLibrary;
    private final Provider<PipelineExecutor> pipelineExecutorProvider;

    public static final String NAME = "geoclient";

    private static final ILog LOGGER = LogManager.getLogger(GeoClientManager.class);

    /**
     * Built when the class loads; the injected constructor sets it back to null, so getInstance
     * returns null once a manager has been created by injection.
     */
    private static volatile GeoClientManager s_instance = new GeoClientManager();

    public MappingRegistryLibrary getMappingRegistryLibrary()
    {
        // The field is null only for the instance built by the private constructor, which then
        // uses the registry's static instance.
        return (mappingRegistryLibrary != null) ? mappingRegistryLibrary : MappingRegistryLibrary.getInstance();
    }

    /**
     * Holds the client and policy so they are built at the same time, and registers both with
     * Servo monitors as soon as they exist.
     */
    private static class PolicyAndClient
    {
        private final GeoClientImpl client;
        private final GeoPolicy policy;

        private PolicyAndClient()
        {
            // The cast is needed because setGeoClientManager is called on the concrete type; it
            // fails with ClassCastException if getInstance returns another GeoClient.
            client = (GeoClientImpl)GeoClientImpl.getInstance();
            policy = GeoPolicyImpl.getInstance();

            Monitors.registerObject(client);
            Monitors.registerObject(policy);
        }
    }

    private final LazyCreator<PolicyAndClient> lazyCreator = new LazyCreator<>
    (
        new LazyCreator.Creator<PolicyAndClient>()
        {
            @Override
            public PolicyAndClient create()
            {
                PolicyAndClient policyAndClient = new PolicyAndClient();
                // Gives the client a reference to the manager that created it.
                policyAndClient.client.setGeoClientManager(GeoClientManager.this);
                return policyAndClient;
            }
        }
    );

    @Inject
    public GeoClientManager(MappingRegistryLibrary mappingRegistryLibrary, Provider<PipelineExecutor> pipelineExecutorProvider)
    {
        this.mappingRegistryLibrary = mappingRegistryLibrary;
        this.pipelineExecutorProvider = pipelineExecutorProvider;
        // Clears the library-mode instance so this injected manager is the only live one.
        s_instance = null;
    }

    /**
     * Class initialization runs only when instance is first read, so the executor and its host
     * providers are built on the first getPipelineExecutor call of a library-mode manager; the JVM
     * runs a static initializer once, even under concurrent access.
     */
    private static class PipelineExecutorHolder
    {
        static final PipelineExecutor instance;

        static
        {
            PipelineExecutorArguments arguments = new PipelineExecutorArguments(new RibbonHostProvider(), new SaasHostProvider());

            instance = new PipelineExecutor(arguments);
        }
    }

    private GeoClientManager()
    {
        mappingRegistryLibrary = null;
        pipelineExecutorProvider = new Provider<PipelineExecutor>() {
            @Override
            public PipelineExecutor get()
            {
                return PipelineExecutorHolder.instance;
            }
        };
    }

    public static GeoClientManager getInstance()
    {
        // Throws IllegalStateException outside NFLIBRARY mode, where s_instance may already be
        // null.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
        return s_instance;
    }

    public PipelineExecutor getPipelineExecutor()
    {
        // Returns the injected provider's executor, or the holder's single executor for the
        // library-mode instance.
        return pipelineExecutorProvider.get();
    }

    @Override
    public String getLibraryName() {
        return NAME;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Properties getLibraryProperties() throws NFLibraryException
    {
        // Reads the "geoclient" named configuration and converts it to Properties.
        return NetflixConfiguration.getProperties(NetflixConfiguration.getConfigInstance().getNamedConfiguration(NAME));
    }

    @PostConstruct
    @Override
    public void initLibrary() throws NFLibraryException
    {
        // When the flag is true the pair is built during init, so the first getClient call finds
        // it ready.
        if ( NetflixConfiguration.getConfig().getBoolean("netflix.geoclient.background-cache-warmup") )
        {
            // touch the lazy initializer
            lazyCreator.get();
        }
    }

    public GeoClient getClient()
    {
        return lazyCreator.get().client;
    }

    public GeoPolicy getPolicy()
    {
        return lazyCreator.get().policy;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void loadProperties(Properties appOverrideProps, boolean shouldLoadConfigToSystemProps) throws NFLibraryException
    {
        try {
            LOGGER.debug("Load properties for geoclient");
            // Both checked exceptions are wrapped in NFLibraryException, the only exception this
            // method declares.
            NFLibraryHelper.loadCascadedConfiguration(NAME, appOverrideProps, shouldLoadConfigToSystemProps);
        }
        catch (ConfigurationException e) {
            throw new NFLibraryException(e);
        }
        catch (FileNotFoundException e) {
            throw new NFLibraryException(e);
        }
    }

    @PreDestroy
    @Override
    public void shutdownLibrary() throws NFLibraryException
    {
        GeoClient         client = lazyCreator.get().client;
        GeoPolicy           policy = lazyCreator.get().policy;

        // The null check covers only shutdown; both unregister calls still run.
        if ( client != null )
        {
            client.shutdown();
        }
        Monitors.unregisterObject(client);
        Monitors.unregisterObject(policy);
    }
}
