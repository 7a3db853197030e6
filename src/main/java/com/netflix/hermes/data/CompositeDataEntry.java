/*
 * Groups several child entries under one metadata and one pointer. Only the total size is computed
 * here, as the sum over the children. Content access, data medium, validation and checksum all
 * throw UnsupportedOperationException, so callers iterate getDataEntryList and work with the
 * leaves. When no metadata is given, newInstance creates one whose composite list holds one empty
 * MetaData per child.
 */
package com.netflix.hermes.data;

import com.google.common.base.Preconditions;
import com.netflix.hermes.exception.InvalidDataException;

import java.io.InputStream;
import java.util.List;

public class CompositeDataEntry extends DataEntry {

	/**
	 * This is the list handed to newInstance, held by reference.
	 */
	final List<DataEntry> entryList;
	
	private CompositeDataEntry(List<DataEntry> entryList, MetaData metaData, AbstractDataPointer dataPointer) {
		super(metaData, dataPointer);
		this.entryList = entryList;
	}
	
	public static CompositeDataEntry newInstance(List<DataEntry> entryList, MetaData metaData, AbstractDataPointer dataPointer) {
		Preconditions.checkNotNull(entryList, "entryList is null");
		
		if (metaData == null) {
			metaData = new MetaData();
			List<MetaData> compositeMetaDataList = metaData.getCompositeList();
			
			// For 3 entries, 3 empty MetaData are appended, so position i in the metadata list
			// lines up with entry i.
			for (int i = 0; i<entryList.size(); i++) {
				compositeMetaDataList.add(new MetaData());
			}
		}
		
		return new CompositeDataEntry(entryList, metaData, dataPointer);
	}
	
	@Override
	public DataMedium getDataMedium() {
		// A composite has no single medium; each child entry must be consumed instead.
		throw new UnsupportedOperationException("for how to consume composite data entry, please check out doc: " +
				"https://wiki.example/display/PDCLOUD/Java+Library#JavaLibrary-Compositetopic");
	}
	
	@Override
	public byte[] getContentAsByteArray() {
		throw new UnsupportedOperationException("for how to consume composite data entry, please check out doc: " +
				"https://wiki.example/display/PDCLOUD/Java+Library#JavaLibrary-Compositetopic");
	}
	
	@Override
	public InputStream getContentAsInputStream() {
		throw new UnsupportedOperationException("for how to consume composite data entry, please check out doc: " +
				"https://wiki.example/display/PDCLOUD/Java+Library#JavaLibrary-Compositetopic");
	}
	
	@Override
	void validateData() throws InvalidDataException {
		// Size and checksum are checked on each child entry, not on the group.
		throw new UnsupportedOperationException("validation is done at leaf level");
	}
	
	@Override
	void validateCompressedData() throws InvalidDataException {
		throw new UnsupportedOperationException("validation is done at leaf level");
	}
	
	@Override
	public long getContentSize() {
		// Children can themselves be composites that sum their own children; an empty list gives
		// 0.
		long contentSizeSum = 0;
		
		for (DataEntry entry:entryList) {
			contentSizeSum += entry.getContentSize();
		}
		
		return contentSizeSum;
	}
	
	@Override
	protected String getContentChecksum() {
		throw new UnsupportedOperationException("getContentChecksum is applicable at leaf level"); 
	}
	
	public List<DataEntry> getDataEntryList() {
		return entryList;
	}
}
