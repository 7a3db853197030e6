package com.netflix.hermes.repository;

/**
 * Class for data returned when putting a data entry into a repository.
 */
final class PutResult {
	
	public static PutResult DEFAULT_PUT_RESULT = new PutResult();
	
	/**
	 * Defaults to false, so DEFAULT_PUT_RESULT reports unchunked content.
	 */
	private boolean isChunked = false;

	public boolean getIsChunked() {
		return isChunked;
	}

	public void setIsChunked(boolean isChunked) {
		this.isChunked = isChunked;
	}
	
}
