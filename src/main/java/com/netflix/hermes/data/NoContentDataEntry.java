/*
 * Represents an entry made only of metadata and a data pointer. It reports the empty medium, a
 * size of zero and no checksum, skips both validations, and throws UnsupportedOperationException
 * whenever content is requested.
 */
package com.netflix.hermes.data;

import com.netflix.hermes.exception.InvalidDataException;

import java.io.InputStream;

/**
 * Design to support data entry that has only meta data and no content
 */
public class NoContentDataEntry extends DataEntry {
	private NoContentDataEntry(MetaData metaData, DataPointer dataPointer) {
		super(metaData, dataPointer);
	}
	/**
	 * A null metaData is replaced by a default MetaData, so the superclass receives an instance
	 * instead of null.
	 */
	public static NoContentDataEntry newInstance(MetaData metaData, DataPointer dataPointer) {
		if (metaData == null) {
			metaData = new MetaData();
		}
		return new NoContentDataEntry(metaData, dataPointer);
	}
	
	public DataMedium getDataMedium() {
		return DataMedium.empty;
	}
	void validateData() throws InvalidDataException { }
	void validateCompressedData() throws InvalidDataException { }
	public long getContentSize() { return 0; }
	protected String getContentChecksum() { return null; }
	public byte[] getContentAsByteArray() {
		throw new UnsupportedOperationException("cannot get content");
	}
	public InputStream getContentAsInputStream() {
		throw new UnsupportedOperationException("cannot get content");
	}
}
