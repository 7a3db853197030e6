/*
 * Settings are loaded by client name with loadProperties and then read by NiwsClientConfigKey; the
 * two-argument getProperty supplies a fallback value.
 */
package com.netflix.client.config;

import java.util.Map;

import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;

/**
 * The configuration of a named client.
 */
public interface IClientConfig {

    String getClientName();

    void loadProperties(String clientName);

    Map<String, Object> getProperties();

    Object getProperty(NiwsClientConfigKey key);

    Object getProperty(NiwsClientConfigKey key, Object defaultVal);

    boolean containsProperty(NiwsClientConfigKey key);
}
