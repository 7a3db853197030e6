package com.netflix.messaging;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * <p> Defines an abstract MBean which will be later extended by concrete implementations 
 * of this interface. Every implementation of this interface must implement all the 
 * defined attributes and operations. 
 *  </p>
 * 
 * @see IStatistics
 * 
 */
public abstract class AStatisticsMBean extends StandardMBean implements IStatistics{
	
	public AStatisticsMBean() throws NotCompliantMBeanException {
		super(IStatistics.class);
	}

}
