/*
 * A leaf entry whose content is an in-memory byte array. It is created through newInstance, which
 * rejects a null array and supplies an empty MetaData when none is given. Validation compares the
 * array's length and checksum with the values recorded in the metadata, using the size and
 * checksum helpers of the base class.
 */
package com.netflix.hermes.data;

import com.google.common.base.Preconditions;
import com.netflix.hermes.exception.InvalidDataException;
import com.netflix.hermes.util.CompressAlgo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayDataEntry extends DataEntry {

	private final byte[] contentByteArray;
	
	private ByteArrayDataEntry(byte[] contentByteArray, MetaData metaData, DataPointer dataPointer) {
		super(metaData, dataPointer);
		this.contentByteArray = contentByteArray;
	}
	
	public static DataEntry newInstance(byte[] contentByteArray, MetaData metaData, DataPointer dataPointer) {
		Preconditions.checkNotNull(contentByteArray, "contentByteArray is null");
		
		if (metaData == null) {
			metaData = new MetaData();
		}
		
		return new ByteArrayDataEntry(contentByteArray, metaData, dataPointer);
	}
	
	@Override
	public DataMedium getDataMedium() {
		return DataMedium.byteArray;
	}
	
	@Override
	public byte[] getContentAsByteArray() {
		if (contentByteArray == null) {
			throw new IllegalStateException("contentByteArray is not set");
		}
		
		return contentByteArray;
	}
	
	@Override
	public InputStream getContentAsInputStream() {
		if (contentByteArray == null) {
			throw new IllegalStateException("contentByteArray is not set");
		}
		
		// Each call returns a fresh stream positioned at the start of the same held array.
		return new ByteArrayInputStream(contentByteArray);
	}
	
	@Override
	void validateData() throws InvalidDataException {
		this.validateSize(this.metaData.getSize());
		this.validateChecksum(this.metaData.getChecksum());
	}

	@Override
	void validateCompressedData() throws InvalidDataException {
		// Uncompressed content has no separate compressed size or checksum, so there is nothing to
		// check.
		if (this.metaData.getCompressAlgo() == CompressAlgo.none) {
			return;
		}
		
		// Compares the held bytes against the compressed figures, so this only passes while the
		// array still holds the compressed form.
		this.validateSize(this.metaData.getCompressedSize());
		this.validateChecksum(this.metaData.getCompressedChecksum());
	}

	@Override
	public long getContentSize() {
		return contentByteArray.length;
	}

	@Override
	protected String getContentChecksum() {
		// Uses the algorithm named in the metadata, so the expected and actual checksums come from
		// the same algorithm.
		return metaData.getChecksumAlgo().calculateChecksum(contentByteArray);
	}
	
}
