package com.netflix.platform.core;

import com.google.inject.Singleton;
import com.netflix.config.NetflixConfiguration;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.INFLogger;
import com.netflix.logging.LogManager;
import com.netflix.platform.components.IComponent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.configuration.ConfigurationException;

/**
 * The platform library: registers the platform logger and starts the platform components named
 * in <code>netflix.platform.components</code> (a comma-separated list of component names, e.g.
 * <code>REQUESTSTATS,LOADBALANCER,MESSAGING</code>), in that order, and shuts them down in reverse.
 * Each component gets the platform properties before it is initialized. A component whose class is
 * not in this build is skipped with a warning. MESSAGING has no component of its own: it makes the
 * platform properties the general messaging properties that the messaging clients start from.
 */
@Singleton
@NFProperties(PlatformManager.NAME)
public class PlatformManager implements INFLibrary {

    public static final String NAME = "platform";
    public static final String PROP_COMPONENTS = "netflix.platform.components";
    public static final String COMPONENT_MESSAGING = "MESSAGING";
    public static final String COMPONENT_SQS = "SQS";

    /** The life-cycle stages of the platform. */
    public enum Status {
        UNTOUCHED, INITIALIZING, INITIALIZED, SHUTTINGDOWN, SHUTDOWN
    }

    private static final ILog LOG = LogManager.getLogger(PlatformManager.class);
    private static final String LOGGER_CLASS = "com.netflix.logging.NFLogger";
    /** Component name, then the class and the chain of no-argument methods that give the instance. */
    private static final String[][] COMPONENTS = {
        {"DISCOVERY", "com.netflix.discovery.DiscoveryManager", "getInstance"},
        {"EPIC", "com.netflix.monitoring.plugins.EpicManager", "getInstance"},
        {"REQUESTSTATS", "com.netflix.tracing.RequestStatsManager", "getInstance"},
        {"LOADBALANCER", "com.netflix.loadbalancer.LoadBalancerManager", "getInstance"},
        {"CRYPTEX", "com.netflix.cryptexclient.CryptexComponent", "getInstance"},
        {COMPONENT_SQS, "com.netflix.aws.sqs.SQSManager", "getSQSManager", "getSQSMessagingService"},
    };

    private static final PlatformManager INSTANCE = new PlatformManager();

    private volatile Status status = Status.UNTOUCHED;
    private final List<String> initialized = new CopyOnWriteArrayList<String>();
    private final List<IComponent> started = new ArrayList<IComponent>();
    private volatile Properties generalMessagingProps = new Properties();
    private boolean loggerRegistered;

    private PlatformManager() {
    }

    public static PlatformManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getLibraryName() {
        return NAME;
    }

    @Override
    public Properties getLibraryProperties() throws NFLibraryException {
        return NetflixConfiguration.getProperties(NetflixConfiguration.getConfigInstance().getNamedConfiguration(NAME));
    }

    @Override
    public void loadProperties(Properties overrides, boolean loadSystemProps) throws NFLibraryException {
        try {
            NFLibraryHelper.loadCascadedConfiguration(NAME, overrides, loadSystemProps);
        } catch (ConfigurationException e) {
            throw new NFLibraryException(e);
        } catch (FileNotFoundException e) {
            throw new NFLibraryException(e);
        }
    }

    @Override
    public synchronized void initLibrary() throws NFLibraryException {
        if (status == Status.INITIALIZING || status == Status.INITIALIZED) {
            LOG.warn("Platform already initialized");
            return;
        }
        status = Status.INITIALIZING;
        Properties props = getLibraryProperties();
        registerLogger(props);
        String names = props.getProperty(PROP_COMPONENTS, NetflixConfiguration.getConfigInstance().getString(PROP_COMPONENTS, ""));
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.length() == 0 || initialized.contains(name)) {
                continue;
            }
            if (COMPONENT_MESSAGING.equals(name)) {
                generalMessagingProps = props;
            } else {
                IComponent component = component(name);
                if (component == null) {
                    continue;
                }
                try {
                    component.setProperties(props);
                    component.initComponent();
                } catch (Exception e) {
                    status = Status.INITIALIZED;
                    shutdownLibrary();
                    throw new NFLibraryException("Platform component " + name + " failed to initialize", e);
                }
                started.add(component);
            }
            initialized.add(name);
            LOG.info("Platform component initialized: " + name);
        }
        status = Status.INITIALIZED;
    }

    /** Registers the full platform logger when its class is in this build. */
    private void registerLogger(Properties props) {
        try {
            LogManager.registerLogger((INFLogger) Class.forName(LOGGER_CLASS).getConstructor(Properties.class).newInstance(props));
            loggerRegistered = true;
        } catch (ClassNotFoundException e) {
            LOG.warn("Platform logger " + LOGGER_CLASS + " is not in this build; keeping the default logger");
        } catch (Exception e) {
            LOG.error("Platform logger could not be registered; keeping the default logger", e);
        }
    }

    /** The component of the name, or null (with a warning) if it is unknown or not in this build. */
    private static IComponent component(String name) throws NFLibraryException {
        for (String[] c : COMPONENTS) {
            if (!c[0].equals(name)) {
                continue;
            }
            try {
                Object o = Class.forName(c[1]).getMethod(c[2]).invoke(null);
                for (int i = 3; i < c.length; i++) {
                    o = o.getClass().getMethod(c[i]).invoke(o);
                }
                return (IComponent) o;
            } catch (ClassNotFoundException e) {
                LOG.warn("Platform component " + name + " (" + c[1] + ") is not in this build; skipped");
                return null;
            } catch (Exception e) {
                throw new NFLibraryException("Platform component " + name + " could not be created", e);
            }
        }
        LOG.warn("Unknown platform component " + name + "; skipped");
        return null;
    }

    @Override
    public synchronized void shutdownLibrary() throws NFLibraryException {
        if (status != Status.INITIALIZED) {
            return;
        }
        status = Status.SHUTTINGDOWN;
        for (int i = started.size() - 1; i >= 0; i--) {
            IComponent component = started.get(i);
            try {
                component.shutdownComponent();
            } catch (Exception e) {
                LOG.error("Platform component " + component.getName() + " failed to shut down", e);
            }
        }
        started.clear();
        initialized.clear();
        generalMessagingProps = new Properties();
        if (loggerRegistered) {
            LogManager.stop();
            loggerRegistered = false;
        }
        status = Status.SHUTDOWN;
    }

    /** The names of the components initialized, in the order they were. */
    public Collection<String> getComponentInitializedList() {
        return Collections.unmodifiableList(initialized);
    }

    /** The platform properties the messaging clients start from; empty unless MESSAGING is initialized. */
    public Properties getGeneralMessagingProps() {
        return generalMessagingProps;
    }
}
