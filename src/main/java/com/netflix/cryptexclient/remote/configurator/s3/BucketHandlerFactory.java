/*
 * Builds ISimpleBucketHandler instances backed either by the AWS SDK S3 client or by the INFS3
 * client, both created once per factory. The factory can be obtained in two ways. The static
 * getInstance singleton is allowed only in the NFLIBRARY lifecycle mode. Injection through the
 * public constructor takes the managers from the injector.
 */
package com.netflix.cryptexclient.remote.configurator.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.netflix.aws.AWSManager;
import com.netflix.aws.S3.INFS3;
import com.netflix.aws.S3.S3Manager;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * Singleton factory for bucket handler. Also plays nice with the injector
 * independent of lifecycle manager
 */

@FineGrainedLazySingleton
public class BucketHandlerFactory {
	public static enum CredentialS3TypeEnum {
		AMAZONS3, NFS3
	};

	private static final ILog logger = LogManager.getLogger(BucketHandlerFactory.class);

	private final AmazonS3 amazonS3Client;
	private final INFS3 nfs3;

	/**
	 * The holder class is initialized on first access to INSTANCE, so the private constructor runs
	 * only after getInstance has passed its lifecycle check.
	 */
	static class SingletonHolder {
		private static BucketHandlerFactory INSTANCE = new BucketHandlerFactory();
	}

	public static BucketHandlerFactory getInstance() {
		Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY,
				"Do not call getInstance when in DI mode");
		return SingletonHolder.INSTANCE;
	}

	private BucketHandlerFactory() {
		amazonS3Client = new AmazonS3Client(AWSManager.getInstance().getAWSCredentialsProvider());
		nfs3 = S3Manager.getInstance().getNFS3();
	}

	// DI constructor
	@Inject
	public BucketHandlerFactory(AWSManager awsManager, S3Manager s3Manager) {
		amazonS3Client = new AmazonS3Client(awsManager.getAWSCredentialsProvider());
		nfs3 = s3Manager.getNFS3();
		logger.infof("S3Client Injectedion completed via AWSManager", new Object[0]);
	}

	/**
	 * Each call returns a new handler, but every handler from this factory wraps the same client.
	 */
	public AmazonS3BucketHandler getAmazonS3Bucket() {
		return new AmazonS3BucketHandler(amazonS3Client);
	}

	public NFS3BucketHandler getNFS3Bucket() {
		return new NFS3BucketHandler(nfs3);
	}

	/**
	 * Any other value, including null, fails both comparisons and throws IllegalArgumentException;
	 * for example, null gives the message "null not supported".
	 */
	public ISimpleBucketHandler getBucket(CredentialS3TypeEnum type) {
		if (type == CredentialS3TypeEnum.AMAZONS3) {
			return getAmazonS3Bucket();
		}
		if (type == CredentialS3TypeEnum.NFS3) {
			return getNFS3Bucket();
		}
		throw new IllegalArgumentException(type + " not supported");
	}
}
