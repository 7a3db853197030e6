package com.netflix.pool.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Very simple class that formats the log records with:
 * <li>Name
 * <li>time in seconds since epoch
 * <li>Date();
 * <li>Log level
 * <li>Thread that performed work.
 * <li>Method invoked.
 * <li>Message
 * 
 */
final class VerySimpleFormatter extends Formatter
{
	private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy-HH:mm:ss";

	// formatting of the date
	private DateFormat _format = null;
	
	// name of the resource that is logging messages
	private String _name = null;
	
	/**
	 * Hide default constructor.  Use the one with 
	 * the name of the resource the is logging messages.
	 * 
	 */
	private VerySimpleFormatter( )
	{		
	}

	/**
	 * Assigned a name entry type to this very simple formatter.
	 * Set the default format to DEFAULT_DATE_FORMAT MM/dd/yyyy-HH:mm:ss.
	 *  
	 */
	public VerySimpleFormatter( String name )
	{
		_name   = name;
		_format = new SimpleDateFormat( DEFAULT_DATE_FORMAT );
	}	

	@Override
	public String format( LogRecord record )
	{
		// Whole seconds since the epoch, truncated: 1500 ms gives 1.
		long sec = record.getMillis()/1000;
		String date = _format.format( new Date( record.getMillis())); 
		
		// Put quotes if the message has a comma in it so
		// it can be read into excel.
		String inputMessage = record.getMessage();
		String packageName = record.getSourceClassName();
		String methodName = null;
		String outputMessage;
		
		// Keeps only the simple class name: class "a.b.Pool" with method "get" gives "Pool.get";
		// with no dot, the method name stands alone.
		int index = packageName.lastIndexOf( '.' );
		if( index >= 0 )
		{
			methodName = packageName.substring( index+1, packageName.length()) +
				"." + record.getSourceMethodName();
		}
		else
		{
			methodName = record.getSourceMethodName();
		}
		
		// matches() must cover the whole message, and '.' stops at line breaks, so only
		// single-line messages containing a comma get quoted.
		if( inputMessage.matches( "^.*,.*$" ) )
		{
			outputMessage = "\"" + inputMessage + "\"";
		}
		else
		{
			outputMessage = inputMessage;
		}
		
		
		StringBuffer sb = new StringBuffer();
		sb.append( _name );					sb.append( "," );
		sb.append( sec );					sb.append( "," );
		sb.append( date );					sb.append( "," );
		sb.append( record.getLevel() );		sb.append( "," );
		sb.append( record.getThreadID() );	sb.append( "," );
		sb.append( methodName );				sb.append( "," );
		sb.append( outputMessage );			sb.append( "\n" );
		
		return sb.toString();
	}
	
	/**
	 * Takes a SimpleDateFormat pattern that replaces the default for later records.
	 */
	public void setFormat( String format )
	{
		_format = new SimpleDateFormat( format );
	}

}
