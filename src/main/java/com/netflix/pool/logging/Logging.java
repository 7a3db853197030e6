package com.netflix.pool.logging;

import java.util.logging.Logger;

/**
 * Utility uses functions for the logging classes.
 *
 */
@Deprecated
public class Logging
{

	private static final String DEFAULT_LOGGER_NAME = "unassigned";
	private static final String SUBSYSTEM_NAME = "com.netflix.pool.ResourcePool";
	
	/**
	 * Private constructor as this class is all static.
	 * 
	 */
	private Logging( )
	{		
	}

	/**
	 * Get logger function.  Requests a logging level of INFO
	 * and a default resource name of "unassigned"
	 * 
	 * @return Logger  Logger for the resource pool subsystem.
	 */
	public static Logger getLogger( )
	{
		// The "INFO" level passed here is never applied, so the logger keeps whatever level the
		// logging configuration gives it.
		return Logging.getLogger( DEFAULT_LOGGER_NAME, "INFO" );		
	}

	/**
	 * Returns the shared logger of the resource pool subsystem.
	 * The pool name and the logging level are not applied to it.
	 * 
	 * @param  poolName      Name or type of resource pool this is logging to.
	 * @param  loggingLevel  Level of logging to perform. E.g. "DEBUG", "INFO", etc..
	 * 
	 * @return Logger        Logger for the resource pool subsystem.
	 */
	public static Logger getLogger( String poolName, String loggingLevel )
	{
		if( poolName == null )
		{
			poolName = DEFAULT_LOGGER_NAME;
		}
		
		final String fixedName = poolName;
		
		// Every pool name returns this one subsystem logger, so a handler or level set on it
		// affects all pools.
		return Logger.getLogger( SUBSYSTEM_NAME );
	}
}
