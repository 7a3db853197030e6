package com.netflix.cryptexclient.remote.configurator.s3;

import java.util.List;

/**
 * Both implementations apply the same prefix, substring and suffix filter.
 */
public interface ISimpleBucketHandler {
	/**
	 * List the object names
	 */
	public List<String> getObjectNames(String bucketName, String prefix, String contains, String suffix);

	/**
	 * Get the data
	 */
	public byte[] getData(String bucketName, String objectName);
}
