/*
 * Lazily builds the one SQS messaging service of the process and hands that same service to every
 * caller. It runs over an in-memory SQS when configured, else over a client with this instance's
 * credentials in the configured region, or in US_EAST_1 when that region is unknown.
 */
package com.netflix.aws.sqs;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.InMemoryAmazonSQS;
import com.netflix.aws.AWSManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.config.NetflixConfiguration.RegionEnum;
import com.netflix.platform.messaging.IMessagingService;

/**
 * Hands out the SQS messaging service of this instance's region.
 */
public class SQSManager {

    private static final SQSManager instance = new SQSManager();

    private volatile SQSMessagingService messagingService;

    public static SQSManager getSQSManager() {
        return instance;
    }

    public IMessagingService getSQSMessagingService() {
        // Double-checked locking on the volatile field builds the service once; later
        // configuration changes do not rebuild it.
        if (messagingService == null) {
            synchronized (this) {
                if (messagingService == null) {
                    AWSManager awsManager = AWSManager.getInstance();
                    AmazonSQS sqs;
                    if (awsManager.useInMemoryClients()) {
                        sqs = new InMemoryAmazonSQS();
                    } else {
                        RegionEnum region = RegionEnum.toEnum(NetflixConfiguration.getRegion());
                        sqs = AmazonSQSClientBuilder.standard().withCredentials(awsManager.getAWSCredentialsProvider())
                                .withRegion((region == null ? RegionEnum.US_EAST_1 : region).key()).build();
                    }
                    messagingService = new SQSMessagingService(sqs);
                }
            }
        }
        return messagingService;
    }
}
