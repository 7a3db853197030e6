/*
 * Deprecated library hook for "nfcassandra": it loads cascaded configuration and logs init and
 * shutdown, but holds no connections or other state.
 */
package com.netflix.cassandra;

import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.library.NFLibraryManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileNotFoundException;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;

@Deprecated
public class NFCassandraManager implements INFLibrary {

    public static final String libraryName = "nfcassandra";

    ILog logger = LogManager.getLogger(NFCassandraManager.class);

    private static NFCassandraManager _instance = null;

    public static NFCassandraManager getInstance() {
        // Created lazily on the first call; later calls return that same object.
        if (_instance == null) {
            _instance = new NFCassandraManager();
        }

        return _instance;
    }

    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public void loadProperties(Properties props, boolean shouldLoadConfigToSystemProps) throws NFLibraryException {
        try {
            Properties appSpecificOverrideProps = new Properties();
            // There is no once-only guard here, so each call reloads configuration; null props
            // means no overrides.
            if (props != null)
                appSpecificOverrideProps.putAll(props);
            NFLibraryHelper.loadCascadedConfiguration(getLibraryName(), appSpecificOverrideProps, shouldLoadConfigToSystemProps);
        } catch (ConfigurationException e) {
            throw new NFLibraryException(e);
        } catch (FileNotFoundException e) {
            throw new NFLibraryException(e);
        }
    }

    @Override
    public void initLibrary() throws NFLibraryException {
        // Nothing is set up; the method only logs.
        logger.info("Initializing Library:" + libraryName);
    }

    @Override
    public void shutdownLibrary() throws NFLibraryException {
        logger.info("Shutting down Library:" + getLibraryName());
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

}
