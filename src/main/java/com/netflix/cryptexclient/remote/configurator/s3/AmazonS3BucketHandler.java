/*
 * Implements ISimpleBucketHandler over the AWS SDK AmazonS3 client: object names are listed with a
 * prefix on the service side and then filtered locally, and object contents are read fully into a
 * byte array.
 */
package com.netflix.cryptexclient.remote.configurator.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AmazonS3BucketHandler implements ISimpleBucketHandler {
	private static final ILog logger = LogManager.getLogger(AmazonS3BucketHandler.class);
	private final AmazonS3 s3Client;

	public AmazonS3BucketHandler(AmazonS3 s3Client) {
		this.s3Client = s3Client;
	}

	@Override
	public List<String> getObjectNames(String bucketName, String prefix, String contains, String suffix) {
		// The prefix narrows the listing on the service side; the startsWith check below repeats
		// it, and the contains and suffix checks happen only here.
		ObjectListing objects = s3Client.listObjects(new ListObjectsRequest().withBucketName(bucketName).withPrefix(prefix));
		List<String> candidates = new ArrayList<String>();
		// S3 returns listings in pages; the loop keeps requesting the next batch until a listing
		// is not truncated, so matches on every page are collected.
		while (true) {
			for (S3ObjectSummary objectSummary : objects.getObjectSummaries()) {
				String objectKey = objectSummary.getKey();
				if (objectKey.startsWith(prefix) && objectKey.indexOf(contains) > -1 && objectKey.endsWith(suffix)) {
					candidates.add(objectKey);
					logger.infof("discovered candidate object [%s] for appName [%s] and suffix [%s]",
							new Object[] { objectSummary.getKey(), contains, suffix });
				}
			}
			if (!objects.isTruncated()) {
				break;
			}
			objects = s3Client.listNextBatchOfObjects(objects);
		}
		return candidates;
	}

	@Override
	public byte[] getData(String bucketName, String objectName) {
		// The stream is closed in finally whether the read succeeds or fails, and an IOException
		// while reading becomes a GeneralCryptexException.
		InputStream in = s3Client.getObject(bucketName, objectName).getObjectContent();
		try {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new GeneralCryptexException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
