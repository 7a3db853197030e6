/*
 * Lifecycle component that owns one EpicClient. initComponent builds the client from this
 * instance's discovery info, which also starts its scheduled sending, and shutdownComponent stops
 * it. Status moves from UNTOUCHED through INITIALIZING and INITIALIZED to SHUTTINGDOWN and
 * SHUTDOWN.
 */
package com.netflix.monitoring.plugins;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.components.ComponentException;
import com.netflix.platform.components.IComponent;

import java.io.FileNotFoundException;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Class to manage the epic lifecycle. Provides a client to send stats to a remote epic instance.
 */
@Deprecated
public class EpicManager implements IComponent {
    public static final String NAME = "EPIC";
    private static final String CONFIG_NAME = "platform:epic";
    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static volatile EpicManager s_instance = new EpicManager();
    private static final ILog s_logger = LogManager.getLogger(EpicManager.class);

    private volatile Status _status = Status.UNTOUCHED;
    private EpicClient _client;

    private EpicManager() {
    }

    public static EpicManager getInstance() {
        return s_instance;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Returns null when the named configuration cannot be loaded or its file is not found; the
     * error is only logged.
     */
    @Override
    public Properties getProperties() {
        try {
            return NetflixConfiguration.getProperties(NetflixConfiguration.getInstance().getNamedConfiguration(CONFIG_NAME));
        } catch (ConfigurationException e) {
            s_logger.error(e);
        } catch (FileNotFoundException e) {
            s_logger.error(e);
        }
        return null;

    }

    @Override
    public void setProperties(Properties props) throws ComponentException {
    }

    @Override
    public Status getStatus() {
        return _status;
    }

    @Override
    public void initComponent() throws ComponentException {
        // If EpicClient construction throws, the exception propagates and the status stays
        // INITIALIZING.
        _status = Status.INITIALIZING;
        InstanceInfo info = ApplicationInfoManager.getInstance().getInfo();
        _client = new EpicClient(info);
        _status = Status.INITIALIZED;
    }

    @Override
    public void shutdownComponent() throws ComponentException {
        // Status reaches SHUTDOWN only when a client exists and its shutdown returns normally;
        // otherwise it stays SHUTTINGDOWN.
        _status = Status.SHUTTINGDOWN;
        if (_client != null) {
            try {
                _client.shutdown();
                _status = Status.SHUTDOWN;
            } catch (Throwable th) {
                s_logger.error(th);
            }
        }
    }

    /**
     * Null until initComponent succeeds.
     */
    public EpicClient getClient() {
        return _client;
    }
}
