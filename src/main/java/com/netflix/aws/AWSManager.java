package com.netflix.aws;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.config.NetflixConfiguration;

/**
 * Hands out the AWS credentials of this instance: the key pair set as netflix.aws.accessKeyId /
 * netflix.aws.secretKey, else the SDK's default chain (environment, system properties, profile,
 * instance role).
 *
 * With netflix.aws.clients.inMemory=true the AWS managers use in-memory stand-ins of the service
 * clients instead of the real endpoints.
 */
@Singleton
public class AWSManager {
    public static final String IN_MEMORY_CLIENTS_PROP = "netflix.aws.clients.inMemory";

    private static final AWSManager instance = new AWSManager();

    public static AWSManager getInstance() {
        return instance;
    }

    @Inject
    public AWSManager() {
    }

    public AWSCredentialsProvider getAWSCredentialsProvider() {
        String accessKeyId = NetflixConfiguration.getConfigInstance().getString("netflix.aws.accessKeyId", null);
        String secretKey = NetflixConfiguration.getConfigInstance().getString("netflix.aws.secretKey", null);
        if (accessKeyId != null && secretKey != null) {
            return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, secretKey));
        }
        return DefaultAWSCredentialsProviderChain.getInstance();
    }

    public boolean useInMemoryClients() {
        return NetflixConfiguration.getConfigInstance().getBoolean(IN_MEMORY_CLIENTS_PROP, false);
    }
}
