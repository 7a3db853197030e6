/*
 * Implements the Astyanax ChunkedStorageProvider contract on S3 through INFS3, so the chunked
 * storage recipe can split large objects across S3 keys. Each chunk is its own S3 object under a
 * key that prefixes the chunk id to the object name, while the object's metadata is stored as JSON
 * under the bare object name. Reads translate S3's missing-key error into Astyanax
 * NotFoundException, and deleteObject uses the stored metadata's chunk count when none is given.
 */
package com.netflix.hermes.repository;

import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.recipes.storage.ChunkedStorageProvider;
import com.netflix.astyanax.recipes.storage.ObjectMetadata;
import com.netflix.aws.S3.INFS3;
import com.netflix.aws.S3.NFS3Exception;
import com.netflix.aws.S3.S3Object;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class S3ChunkedStorageProvider implements ChunkedStorageProvider {
	private static final ILog logger = LogManager.getLogger(S3ChunkedStorageProvider.class);
	
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes per chunk, returned by getDefaultChunkSize.
	 */
	private final static int DEFAULT_CHUNKSIZE = 1024 * 1024 * 5;

	private final String bucketName;
	private final INFS3 nfs3;
	
	public S3ChunkedStorageProvider(String bucketName, INFS3 nfs3) {
		this.bucketName = bucketName;
		this.nfs3 = nfs3;
	}
	
	/**
	 * Example: chunk 2 of "movie.dat" is stored under "2$movie.dat", keeping chunk keys distinct
	 * from the metadata key "movie.dat".
	 */
	private String getChunkedObjectKey(String objectName, int chunkId) {
		return String.format("%d$%s", chunkId, objectName);
	}
	
	/**
	 * The buffer must be array-backed and is read from array index 0 up to limit, so it is
	 * expected to start at position 0 with no array offset; the returned size is what S3 reports,
	 * cast to int.
	 */
	@Override
	public int writeChunk(String objectName, int chunkId, ByteBuffer data, Integer ttl) throws Exception {
		logger.debugf("Writing chunk: object = %s, id = %d, size = %d", objectName, chunkId, data.limit());
		final S3Object s3Obj = new S3Object(getChunkedObjectKey(objectName, chunkId));
		s3Obj.setDataInputStream(new ByteArrayInputStream(data.array(), 0, data.limit()));
		s3Obj.setContentLength(data.remaining());
		
		final S3Object respObj = nfs3.putObject(bucketName, s3Obj);
		logger.debugf("Successfully wrote chunk: object = %s, id = %d, size = %d", objectName, chunkId, respObj.getContentLength());
		return (int)respObj.getContentLength();
	}

	@Override
	public ByteBuffer readChunk(String objectName, int chunkId) throws Exception, NotFoundException {
		try {
			logger.debugf("Reading chunk: object = %s, id = %d", objectName, chunkId);
			final S3Object respObj = nfs3.getObject(bucketName, getChunkedObjectKey(objectName, chunkId));
			final InputStream in = respObj.getDataInputStream();
			final ByteBuffer bb;
			try {
				bb = ByteBuffer.wrap(IOUtils.toByteArray(in));
			} finally {
				IOUtils.closeQuietly(in);
			}
			logger.debugf("Successfully read chunk: object = %s, id = %d, size = %d", objectName, chunkId, bb.remaining());
			return bb;
		} catch (NFS3Exception e) {
			// Only a missing key becomes NotFoundException; every other S3 error is rethrown
			// unchanged.
			if (e.getErrorCode() == NFS3Exception.ErrorType.NOSUCHKEY.ordinal()) {
				throw new NotFoundException("chunk record not found", e);
			} else {
				throw e;
			}
		}
	}

	@Override
	public void deleteObject(String objectName, Integer chunkCount) throws Exception {
		logger.debugf("Deleting object = %s", objectName);
		if (chunkCount == null) {
			final ObjectMetadata attr = readMetadata(objectName);
			if (attr.getChunkCount() == null) {
				throw new NotFoundException("Object not found :" + objectName);
			}
			chunkCount = attr.getChunkCount();
		}
		logger.debugf("Deleting all chunks: object = %s, count = %d", objectName, chunkCount);
		// Chunks 0 through chunkCount-1 are deleted before the metadata object, so an interrupted
		// delete still leaves metadata from which the count can be recovered.
		for (int chunkId = 0; chunkId < chunkCount; ++chunkId) {
			nfs3.deleteObject(bucketName, getChunkedObjectKey(objectName, chunkId));
		}
		
		nfs3.deleteObject(bucketName, objectName);
		logger.debugf("Successfully delete all chunks: object = %s", objectName);
	}

	@Override
	public void writeMetadata(String objectName, ObjectMetadata objMetadata)
			throws Exception {
		final S3Object s3Obj = new S3Object(objectName);
		
		// getBytes and IOUtils.toString in readMetadata both use the platform default charset, so
		// a round trip relies on the writer and reader sharing it.
		final byte[] contentBytes = ObjectMetadataSerializer.serialize(objMetadata).getBytes();
		s3Obj.setDataInputStream(new ByteArrayInputStream(contentBytes));
		s3Obj.setContentLength(contentBytes.length);
		
		nfs3.putObject(bucketName, s3Obj);
	}

	@Override
	public ObjectMetadata readMetadata(String objectName)
			throws Exception, NotFoundException {
		try {
			final S3Object respObj = nfs3.getObject(bucketName, objectName);
			final InputStream in = respObj.getDataInputStream();
			final ObjectMetadata objectMetaData;
			try {
				objectMetaData = ObjectMetadataSerializer.deserialize(IOUtils.toString(in));
			} finally {
				IOUtils.closeQuietly(in);
			}
			return objectMetaData;
		} catch (NFS3Exception e) {
			if (e.getErrorCode() == NFS3Exception.ErrorType.NOSUCHKEY.ordinal()) {
				throw new NotFoundException("master record not found", e);
			} else {
				throw e;
			}
		}
	}

	@Override
	public int getDefaultChunkSize() {
		return S3ChunkedStorageProvider.DEFAULT_CHUNKSIZE;
	}
	
	/**
	 * Maps ObjectMetadata to and from a flat JSON object with keys chunkSize, chunkCount,
	 * objectSize and attributes.
	 */
	private static class ObjectMetadataSerializer {
		/**
		 * Null fields are omitted from the JSON rather than written as nulls; a JSONException
		 * becomes a RuntimeException.
		 */
		static String serialize(ObjectMetadata metaData) {
			try {
				final JSONObject jsonObj = new JSONObject();
				if (metaData.getChunkSize() != null) {
					jsonObj.put("chunkSize", metaData.getChunkSize().intValue());
				}
				if (metaData.getChunkCount() != null) {
					jsonObj.put("chunkCount", metaData.getChunkCount().intValue());
				}				
				if (metaData.getObjectSize() != null) {
					jsonObj.put("objectSize", metaData.getObjectSize().longValue());
				}
				if (metaData.getAttributes() != null) {
					jsonObj.put("attributes", metaData.getAttributes());
				}
				
				return jsonObj.toString();
			} catch (JSONException e) {
				throw new RuntimeException("failed to construct JSONObject", e);
			}
		}
		
		/**
		 * Only keys present in the JSON are set, so omitted fields stay unset on the new
		 * ObjectMetadata; malformed JSON throws IllegalArgumentException.
		 */
		static ObjectMetadata deserialize(String jsonStr) {
			try {
				final JSONObject jsonObj = new JSONObject(jsonStr);
				final ObjectMetadata metaData = new ObjectMetadata();
				if (jsonObj.has("chunkSize")) {
					metaData.setChunkSize(jsonObj.getInt("chunkSize"));
				}
				if (jsonObj.has("chunkCount")) {
					metaData.setChunkCount(jsonObj.getInt("chunkCount"));
				}
				if (jsonObj.has("objectSize")) {
					metaData.setObjectSize(jsonObj.getLong("objectSize"));
				}
				if (jsonObj.has("attributes")) {
					metaData.setAttributes(jsonObj.getString("attributes"));
				}
				return metaData;
			} catch (JSONException e) {
				throw new IllegalArgumentException("failed to construct ObjectMetadata from JSON string", e);
			}
		}
		
	}

}
