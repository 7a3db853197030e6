package com.netflix.client.config;

/**
 * Default values of client settings that have no default in NiwsClientConfig.
 */
public class DefaultClientConfigImpl {

    public static final Boolean DEFAULT_PRIORITIZE_VIP_ADDRESS_BASED_SERVERS = Boolean.TRUE;

    public static final Boolean DEFAULT_ENABLE_GZIP_CONTENT_ENCODING_FILTER = Boolean.FALSE;
}
