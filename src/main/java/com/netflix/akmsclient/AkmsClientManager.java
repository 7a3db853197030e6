/*
 * Connects the AKMS client to the library lifecycle under the name "akmsclient". It loads that
 * name's cascaded configuration, logs when the library is initialized and shut down, and returns
 * the named configuration as properties. In library mode getInstance lazily builds a static
 * instance; under dependency injection the container provides it.
 */
package com.netflix.akmsclient;

import com.google.common.base.Preconditions;
import com.netflix.config.NetflixConfiguration;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileNotFoundException;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;

@FineGrainedLazySingleton
@NFProperties("akmsclient")
public class AkmsClientManager implements INFLibrary{

	private static final ILog logger = LogManager.getLogger(AkmsClientManager.class);
	protected static final String NAME = "akmsclient";
	
	private static AkmsClientManager _instance = null;

	@Override
	public final String getLibraryName() {
		return NAME;
	}

	/**
	 * Synchronized so that concurrent first callers share one instance. The state check fails fast
	 * in dependency injection mode, where the container owns the instance instead.
	 */
	public static synchronized AkmsClientManager getInstance() {
		Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
		if (_instance == null) {
			_instance = new AkmsClientManager();
		}
		return _instance;
	}

	@Override
	public void loadProperties(Properties appOverrideProps,
			boolean shouldLoadConfigToSystemProps) throws NFLibraryException {
		try {
			// Both checked failures, bad configuration or a missing file, are wrapped in
			// NFLibraryException, so callers of the library interface handle one exception type.
			NFLibraryHelper.loadCascadedConfiguration(NAME, appOverrideProps, shouldLoadConfigToSystemProps);
		} catch (ConfigurationException e) {
			throw new NFLibraryException(e);
		} catch (FileNotFoundException e) {
			throw new NFLibraryException(e);
		}
	}

	@Override
	public void initLibrary() throws NFLibraryException {
		logger.info("Initializing Library:" + this.getLibraryName());
	}

	@Override
	public void shutdownLibrary() throws NFLibraryException {
		logger.info("Shuttingdown Library:" + this.getLibraryName());
	}

	@Override
	public Properties getLibraryProperties() throws NFLibraryException {
		// Returns the configuration stored under the library name, converted to a Properties
		// object.
		return NetflixConfiguration.getProperties(
				NetflixConfiguration.getConfigInstance().getNamedConfiguration(NAME));
	}
}
