/*
 * Base for entries that pair content with its MetaData and DataPointer. Subclasses supply the
 * medium, content access, size, checksum and the two validation methods. The helpers validateSize
 * and validateChecksum compare metadata values against the size and checksum a subclass computes.
 * Each throws InvalidDataException naming both values and the pointer when they differ.
 */
package com.netflix.hermes.data;

import com.google.common.base.Preconditions;
import com.netflix.hermes.exception.InvalidDataException;

import java.io.InputStream;

public abstract class DataEntry {
	
	protected MetaData metaData; // is always set in constructor
	/**
	 * May be null; unlike metaData it is not checked.
	 */
	protected DataPointer dataPointer; 
	
	protected DataEntry(MetaData metaData, DataPointer dataPointer) {
		Preconditions.checkNotNull(metaData, "metaData is null");
		
		this.metaData = metaData;
		this.dataPointer = dataPointer;
	}
	
	public abstract DataMedium getDataMedium();
	
	public abstract byte[] getContentAsByteArray();
		
	public abstract InputStream getContentAsInputStream();
	
	abstract void validateData() throws InvalidDataException;
	
	abstract void validateCompressedData() throws InvalidDataException;
	
	public MetaData getMetaData() {
		return metaData;
	}
	
	public DataPointer getDataPointer() {
		return dataPointer;
	}
	
	public abstract long getContentSize();
	
	protected abstract String getContentChecksum(); 
	
	protected void validateSize(long exptectedSize) throws InvalidDataException {
		// An expected size of 0 skips the check. Expected 12 against 10 actual bytes throws, while
		// expected 0 passes for any length.
		if (exptectedSize != 0) {
			long actualSize = this.getContentSize();
			
			if (exptectedSize != actualSize) {
				throw new InvalidDataException(String.format("dataSize does not match between metaData and content: " +
						"exptectedSize = %d, actualSize = %d, dataPointer = %s", exptectedSize, actualSize, dataPointer));
			}
		}
	}
	
	protected void validateChecksum(String exptectedChecksum) throws InvalidDataException {
		// A null expected checksum skips the check. The comparison is exact string equality, so
		// any difference in case or format counts as a mismatch.
		if (exptectedChecksum != null) {
			String actualChecksum = this.getContentChecksum();
			
			if (!exptectedChecksum.equals(actualChecksum)) {
				throw new InvalidDataException(String.format("checksum doesnot match between metaData and content: " +
						"exptectedChecksum = %s, actualChecksum = %s, dataPointer = %s", exptectedChecksum, actualChecksum, dataPointer));
			}
		}
	}
}
