package com.netflix.client;

import com.netflix.client.config.IClientConfig;

/**
 * Turns a VIP address macro of a client's configuration into the VIP addresses to look up.
 */
public interface VipAddressResolver {

    String resolve(String vipAddressMacro, IClientConfig clientConfig);
}
