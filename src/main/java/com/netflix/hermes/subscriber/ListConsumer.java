package com.netflix.hermes.subscriber;

import com.netflix.hermes.data.CompositeDataEntry;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.exception.DataConsumeException;

import java.util.List;

/**
 * Consume the list of data entries held by a composite data entry
 */
public abstract class ListConsumer implements Consumer
{
	/**
	 * Final, so subclasses implement only the list overload.
	 */
	@Override
	public final void consume(DataEntry dataEntry) throws DataConsumeException
	{
		// Every entry must be a CompositeDataEntry. Anything else throws ClassCastException before
		// the list overload runs.
		CompositeDataEntry compositeDataEntry = (CompositeDataEntry)dataEntry;
		List<DataEntry> dataEntryList = compositeDataEntry.getDataEntryList();
		consume(dataEntryList);
	}
	
	/**
	 * each composite data entry is unpacked into its list of {@link DataEntry}
	 * and then delivered to consumer
	 * 
	 * @param dataEntryList
	 * @throws DataConsumeException
	 */
	public abstract void consume(List<DataEntry> dataEntryList) throws DataConsumeException;
}
