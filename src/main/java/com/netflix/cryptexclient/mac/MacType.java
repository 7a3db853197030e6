package com.netflix.cryptexclient.mac;

/**
 * Enumeration of message authentication code (MAC) types. 
 * 
 */
public enum MacType {
    /**
     * MacFactories switches on these values; a new type without a matching case gets no factory.
     */
    HMAC,
    OMAC,
    CBC_MAC
}
