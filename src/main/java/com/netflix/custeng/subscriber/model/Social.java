/*
 * Wraps one stored social connection status string for XML and turns it into a
 * SocialConnectionStatus.
 */
package com.netflix.custeng.subscriber.model;

import com.google.common.base.Strings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name="social" )
public class Social {

	@XmlElement(name="connStatus")
	private String connStatus;
	
	public void setConnStatus( String connectStatus )
	{
		this.connStatus = connectStatus;
	}
	
	/**
	 * Null or empty means not_connected; any other text must match a constant name exactly, else
	 * valueOf throws IllegalArgumentException.
	 */
	public SocialConnectionStatus getConnectionStatus() {
		if ( !Strings.isNullOrEmpty( connStatus ) )
			return SocialConnectionStatus.valueOf( connStatus );
		else
			return SocialConnectionStatus.not_connected;
	}
}
