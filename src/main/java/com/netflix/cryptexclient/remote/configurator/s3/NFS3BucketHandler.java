/*
 * Implements ISimpleBucketHandler over the INFS3 client. It applies the same prefix, contains and
 * suffix filter as the AmazonS3 handler and wraps client failures in GeneralCryptexException.
 */
package com.netflix.cryptexclient.remote.configurator.s3;

import com.netflix.aws.S3.INFS3;
import com.netflix.aws.S3.NFS3Exception;
import com.netflix.aws.S3.S3Object;
import com.netflix.aws.S3.S3ObjectsResponse;
import com.netflix.cryptexclient.GeneralCryptexException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class NFS3BucketHandler implements ISimpleBucketHandler {
	private final INFS3 nfs3;

	public NFS3BucketHandler(INFS3 nfs3) {
		this.nfs3 = nfs3;
	}

	@Override
	public List<String> getObjectNames(String bucketName, String prefix, String contains, String suffix) {
		try {
			// Names come from this single listObjects call; only the objects it returns are
			// filtered.
			S3ObjectsResponse response = nfs3.listObjects(bucketName, prefix, null, 0L, null);
			List<S3Object> objectsList = response.getObjects();
			List<String> namesList = new ArrayList<String>(objectsList.size());
			for (S3Object nextObject : objectsList) {
				String objectKey = nextObject.getKey();
				if (objectKey.startsWith(prefix) && objectKey.indexOf(contains) > -1 && objectKey.endsWith(suffix)) {
					namesList.add(objectKey);
				}
			}
			return namesList;
		} catch (NFS3Exception e) {
			throw new GeneralCryptexException(e);
		}
	}

	@Override
	public byte[] getData(String bucketName, String objectName) {
		// Starts as null so the finally block can run even when getObject fails;
		// IOUtils.closeQuietly ignores a null stream.
		InputStream in = null;
		try {
			in = nfs3.getObject(bucketName, objectName).getDataInputStream();
			return IOUtils.toByteArray(in);
		} catch (Exception e1) {
			throw new GeneralCryptexException(e1);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
