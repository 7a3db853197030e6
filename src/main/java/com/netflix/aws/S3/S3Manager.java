/*
 * Caches one NFS3 client per region, built on first request either with this instance's
 * credentials or, when in-memory clients are configured, over an in-memory S3. The no-argument
 * form uses the configured region and falls back to US_EAST_1 when it is unknown. The static
 * instance and injected instances each keep their own cache.
 */
package com.netflix.aws.S3;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.InMemoryAmazonS3;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.aws.AWSManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.config.NetflixConfiguration.RegionEnum;

/**
 * Hands out one INFS3 client per region (the default one is this instance's region).
 */
@Singleton
public class S3Manager {
    private static final S3Manager instance = new S3Manager(AWSManager.getInstance());

    private final AWSManager awsManager;
    private final ConcurrentMap<RegionEnum, INFS3> clients = new ConcurrentHashMap<RegionEnum, INFS3>();

    public static S3Manager getInstance() {
        return instance;
    }

    @Inject
    public S3Manager(AWSManager awsManager) {
        this.awsManager = awsManager;
    }

    public INFS3 getNFS3() {
        RegionEnum region = RegionEnum.toEnum(NetflixConfiguration.getRegion());
        return getNFS3(region == null ? RegionEnum.US_EAST_1 : region);
    }

    public INFS3 getNFS3(RegionEnum region) {
        INFS3 client = clients.get(region);
        if (client == null) {
            AmazonS3 s3 = awsManager.useInMemoryClients() ? new InMemoryAmazonS3()
                    : AmazonS3ClientBuilder.standard().withCredentials(awsManager.getAWSCredentialsProvider())
                            .withRegion(region.key()).build();
            // Two threads may both build a client; putIfAbsent keeps the first, and the re-read
            // hands every caller that same one.
            clients.putIfAbsent(region, new NFS3(s3));
            client = clients.get(region);
        }
        return client;
    }
}
