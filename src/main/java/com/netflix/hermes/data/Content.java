/*
 * Holds one piece of content in a single medium, chosen by the constructor used: empty, file or
 * byte array. The getter for the other medium throws IllegalStateException, so callers check
 * getDataMedium first. A null argument still sets that constructor's medium, but its getter then
 * throws.
 */
package com.netflix.hermes.data;

import java.io.File;

public class Content {
	
	private final DataMedium dataMedium;
	private File contentFile = null;
	private byte[] contentBytes = null;
	
	public Content() {
		dataMedium = DataMedium.empty;
	}
	
	public Content(File contentFile) {
		dataMedium = DataMedium.file;
		this.contentFile = contentFile;
	}
	
	public Content(byte[] contentBytes) {
		dataMedium = DataMedium.byteArray;
		this.contentBytes = contentBytes;
	}
	
	public DataMedium getDataMedium() {
		return dataMedium;
	}
	
	public File getContentFile() {
		if (contentFile == null) {
			throw new IllegalStateException("contentFile is null. " +
					"please use getDataMedium() to determine what's the right format to getContent");
		}
		
		return contentFile;
	}
	
	public byte[] getContentBytes() {
		if (contentBytes == null) {
			throw new IllegalStateException("contentBytes is null. " +
					"please use getDataMedium() to determine what's the right format to getContent");
		}
		
		return contentBytes;
	}
}
