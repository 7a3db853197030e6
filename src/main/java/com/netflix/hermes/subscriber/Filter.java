package com.netflix.hermes.subscriber;

import com.netflix.hermes.exception.FilterException;

/**
 * filter provides a way to process raw data before they are delivered to consumers
 * 
 */
public interface Filter
{
	/**
	 * process raw data
	 * 
	 * @param rawData
	 * @throws FilterException
	 */
	public byte[] process(byte[] rawData) throws FilterException;
}
