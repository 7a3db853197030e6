package com.netflix.hermes.subscriber;

import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.exception.DataConsumeException;

/**
 * Receives each data entry for a subscribed topic and may throw to report a failed consume.
 */
public interface Consumer
{
	/**
	 * each valid data entry is delivered to consumer
	 * 
	 * @param dataEntry
	 * @throws DataConsumeException
	 */
	public void consume(DataEntry dataEntry) throws DataConsumeException;
}
