package com.netflix.cryptexclient.mac;

/**
 * Creates IMac instances.
 */
public interface IMacFactory {
    /**
     * "get" a mac instance.
     *
     * @return Mac instance.
     */
     IMac getMacInstance() throws MacException;


}
