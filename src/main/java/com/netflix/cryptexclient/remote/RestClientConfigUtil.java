/*
 * Maps keystore and truststore settings onto configuration keys: the four standard JVM
 * javax.net.ssl system property names, or per-rest-client names that NiwsClientConfig gives for a
 * client name. The check methods report whether both a store key and its password key are present.
 * The load methods write both values under the same names that the check methods look up. The four
 * name methods expose those per-client key names to callers that read or write them directly.
 */
package com.netflix.cryptexclient.remote;

import com.netflix.niws.client.NiwsClientConfig;

import org.apache.commons.configuration.Configuration;

public class RestClientConfigUtil {
	public static final String GLOBAL_JVM_KEYSTORE_PROP_NAME = "javax.net.ssl.keyStore";
	public static final String GLOBAL_JVM_KEYSTORE_PASSWORD_PROP_NAME = "javax.net.ssl.keyStorePassword";
	public static final String GLOBAL_JVM_TRUSTSTORE_PROP_NAME = "javax.net.ssl.trustStore";
	public static final String GLOBAL_JVM_TRUSTSTORE_PASSWORD_PROP_NAME = "javax.net.ssl.trustStorePassword";

	/**
	 * True only when both the global keystore key and its password key exist in the given
	 * Configuration; either one alone gives false, and the truststore keys are not consulted.
	 */
	public static boolean hasGlobalKsConfig(Configuration config) {
		return (config.containsKey(GLOBAL_JVM_KEYSTORE_PROP_NAME)
				&& config.containsKey(GLOBAL_JVM_KEYSTORE_PASSWORD_PROP_NAME));
	}

	/**
	 * Asks a NiwsClientConfig built with default properties for this client's instance-scoped
	 * KeyStore key; hasKsConfig and loadKsConfig use the same lookup, so the names match theirs.
	 */
	public static String ksPropertyNameForRestClient(String restClientName) {
		return NiwsClientConfig.getConfigWithDefaultProperties().getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.KeyStore);
	}

	public static String ksPwPropertyNameForRestClient(String restClientName) {
		return NiwsClientConfig.getConfigWithDefaultProperties().getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.KeyStorePassword);
	}

	public static String tsPropertyNameForRestClient(String restClientName) {
		return NiwsClientConfig.getConfigWithDefaultProperties().getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.TrustStore);
	}

	public static String tsPwPropertyNameForRestClient(String restClientName) {
		return NiwsClientConfig.getConfigWithDefaultProperties().getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.TrustStorePassword);
	}

	/**
	 * Builds both key names the same way as the name methods and requires both to be present, so a
	 * keystore without its password counts as absent.
	 */
	public static boolean hasKsConfig(Configuration configuration, String restClientName) {
		NiwsClientConfig config = NiwsClientConfig.getConfigWithDefaultProperties();
		String ksPropertyName = config.getInstancePropName(restClientName, NiwsClientConfig.NiwsClientConfigKey.KeyStore);
		String ksPwPropertyName = config.getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.KeyStorePassword);
		return (configuration.containsKey(ksPropertyName) && configuration.containsKey(ksPwPropertyName));
	}

	/**
	 * Writes the store and its password under the same two key names that hasKsConfig checks,
	 * replacing any existing values through setProperty.
	 */
	public static void loadKsConfig(Configuration configuration, String restClientName, String ks, String ksPassword) {
		NiwsClientConfig config = NiwsClientConfig.getConfigWithDefaultProperties();
		String ksPropertyName = config.getInstancePropName(restClientName, NiwsClientConfig.NiwsClientConfigKey.KeyStore);
		String ksPwPropertyName = config.getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.KeyStorePassword);
		configuration.setProperty(ksPropertyName, ks);
		configuration.setProperty(ksPwPropertyName, ksPassword);
	}

	/**
	 * Truststore counterpart of hasKsConfig: the client's TrustStore and TrustStorePassword keys
	 * must both exist.
	 */
	public static boolean hasTsConfig(Configuration configuration, String restClientName) {
		NiwsClientConfig config = NiwsClientConfig.getConfigWithDefaultProperties();
		String tsPropertyName = config.getInstancePropName(restClientName, NiwsClientConfig.NiwsClientConfigKey.TrustStore);
		String tsPwPropertyName = config.getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.TrustStorePassword);
		return (configuration.containsKey(tsPropertyName) && configuration.containsKey(tsPwPropertyName));
	}

	/**
	 * Truststore counterpart of loadKsConfig, writing to the names that hasTsConfig checks.
	 */
	public static void loadTsConfig(Configuration configuration, String restClientName, String ts, String tsPassword) {
		NiwsClientConfig config = NiwsClientConfig.getConfigWithDefaultProperties();
		String tsPropertyName = config.getInstancePropName(restClientName, NiwsClientConfig.NiwsClientConfigKey.TrustStore);
		String tsPwPropertyName = config.getInstancePropName(restClientName,
				NiwsClientConfig.NiwsClientConfigKey.TrustStorePassword);
		configuration.setProperty(tsPropertyName, ts);
		configuration.setProperty(tsPwPropertyName, tsPassword);
	}
}
