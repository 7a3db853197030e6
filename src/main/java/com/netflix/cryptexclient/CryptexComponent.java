/*
 * Singleton platform component whose only real work is loading the client-manager implementation
 * class named by a configuration property, falling back to WSCryptexClientManagerImpl when that
 * property is empty. initComponent moves status from UNTOUCHED to INITIALIZING and then to
 * INITIALIZED once the class loads, and shutdownComponent sets it to SHUTTINGDOWN. Component
 * properties are not used: getProperties returns null and setProperties ignores its argument.
 */
package com.netflix.cryptexclient;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.wsclient.WSCryptexClientManagerImpl;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.components.ComponentException;
import com.netflix.platform.components.IComponent;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class CryptexComponent implements IComponent {

	private static final ILog logger =
		LogManager.getLogger( CryptexComponent.class );

	private static volatile IComponent s_instance = new CryptexComponent();

	public static final String NAME = "CRYPTEX";
	private static final String NAME_IN_REVERSE =
		new StringBuffer( NAME ).reverse().toString();

	/**
	 * Volatile, so a status written by the thread running initComponent or shutdownComponent is
	 * visible to other threads calling getStatus.
	 */
	private volatile Status status = Status.UNTOUCHED;

	private static final String CLIENT_MANAGER_CLASS_NAME_PROPERTY_NAME =
		"netflix.cryptex.cryptexClienMananger";

	public static IComponent getInstance() {
		return s_instance;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Properties getProperties() {
		return null;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public void initComponent() throws ComponentException {
		status = Status.INITIALIZING;
		logger.info( "Initializing component " + NAME + " (" +
			NAME_IN_REVERSE + ")" );

		try {
			String className = NetflixConfiguration.getConfigInstance().
				getString( CLIENT_MANAGER_CLASS_NAME_PROPERTY_NAME );
			logger.info(
				"className from property: '" + CLIENT_MANAGER_CLASS_NAME_PROPERTY_NAME +
					"' is '" + className + "'" );
			// isEmpty treats an unset property (null) and an empty value the same way, so both
			// select the default class.
			if ( StringUtils.isEmpty( className ) ) {
				className = WSCryptexClientManagerImpl.class.getName();
				logger.info(
					"className from property not found, default to: " +
						className );
			}
			// load the client manager implementation class
			Class.forName( className );
		} catch ( ClassNotFoundException cnfe ) {
			throw new ComponentException(
				"Unable to register an implementation ICryptexClienMananger: " +
					cnfe.getMessage(), cnfe );
		}
		status = Status.INITIALIZED;
	}

	@Override
	public void setProperties( Properties props ) throws ComponentException {
		// no-op
	}

	@Override
	public void shutdownComponent() throws ComponentException {
		status = Status.SHUTTINGDOWN;
	}

}
