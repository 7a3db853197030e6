/*
 * Builds the REST client for the fallback cluster. Its settings are written into the shared
 * configuration under the client's name prefix, and a client is then registered from those
 * properties. Order matters. The secure flag and the keystore and truststore paths are set first.
 * The password retriever then initializes the store passwords, and only after that are the
 * password properties read, so they must be set by that point. If any of the four required
 * properties is unset, an IOException is thrown before registration.
 */
package com.netflix.discovery;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Sets up the RestClient that discovery uses to access the bootstrap fallback cluster.
 *
 * Properties that are to be supplied externally
 *     netflix.discovery.bootstrap.fallback.keystore
 *     netflix.discovery.bootstrap.fallback.truststore
 *     netflix.discovery.bootstrap.fallback.keystore.passwd
 *     netflix.discovery.bootstrap.fallback.truststore.passwd
 */
public class BootstrapFallbackClientFactory {
    private static final String KEY_STORE_FILE_PROP = "netflix.discovery.bootstrap.fallback.keystore";
    private static final String TRUST_STORE_FILE_PROP = "netflix.discovery.bootstrap.fallback.truststore";
    static final String KEY_STORE_PASSWORD_PROP = "netflix.discovery.bootstrap.fallback.keystore.passwd";
    static final String TRUST_STORE_PASSWORD_PROP = "netflix.discovery.bootstrap.fallback.truststore.passwd";

    /**
     * Path to keystore for discovery fallback bootstrap https communication. Has to be provided external to discovery.
     */
    private static final FastProperty.StringProperty KEY_STORE_FILE = new FastProperty.StringProperty(KEY_STORE_FILE_PROP, null);

    /**
     * Path to truststore for discovery fallback bootstrap https communication. Has to be provided external to discovery.
     */
    private static final FastProperty.StringProperty TRUST_STORE_FILE = new FastProperty.StringProperty(TRUST_STORE_FILE_PROP, null);

    /**
     * Password of the keystore.
     */
    private static final FastProperty.StringProperty KEY_STORE_PASSWORD = new FastProperty.StringProperty(KEY_STORE_PASSWORD_PROP, null);

    /**
     * Password of the truststore.
     */
    private static final FastProperty.StringProperty TRUST_STORE_PASSWORD = new FastProperty.StringProperty(TRUST_STORE_PASSWORD_PROP, null);

    private static final String REST_CLIENT_NAME = "netflix.discovery.bootstrap.fallback.restclient";
    private static final ILog LOG = LogManager.getLogger(BootstrapFallbackClientFactory.class);

    /**
     * Each call rewrites the same configuration keys and registers under the same client name.
     */
    public static RestClient createClient() throws ConfigurationException,
            IOException, NIWSClientException {

        // The key formed here is REST_CLIENT_NAME + ".niws.client." + IsSecure.key(), for example
        // "netflix.discovery.bootstrap.fallback.restclient.niws.client." followed by that key.
        setNetflixConfigurationProperty(NiwsClientConfig.NiwsClientConfigKey.IsSecure, "true");
        setNetflixConfigurationProperty(
                NiwsClientConfig.NiwsClientConfigKey.KeyStore,
                getPropValue(KEY_STORE_FILE,
                        KEY_STORE_FILE_PROP));
        setNetflixConfigurationProperty(
                NiwsClientConfig.NiwsClientConfigKey.TrustStore,
                getPropValue(TRUST_STORE_FILE,
                        TRUST_STORE_FILE_PROP));

        /*
         * Get keystore/truststore passwords.
         * In prod, a failure to set them up is only logged as a warning.
         */
        UdfBasedPasswdRetriever passwdRetriever = UdfBasedPasswdRetriever
                .getInstance();
        // The boolean result only affects logging, and only in prod. Elsewhere a failure is
        // silent. Either way, if the password properties stay unset, getPropValue below throws.
        if (!passwdRetriever.initializeStorePasswords()
                && (NetflixConfiguration.getEnvironmentEnum() == NetflixConfiguration.EnvironmentEnum.prod)) {
            LOG.warn("Unable to set up credentials to talk to discovery bootstrap fallback cluster. This should not be an issue unless all the main discovery nodes are down");
        }
        setNetflixConfigurationProperty(
                NiwsClientConfig.NiwsClientConfigKey.KeyStorePassword,
                getPropValue(KEY_STORE_PASSWORD,
                        KEY_STORE_PASSWORD_PROP));
        setNetflixConfigurationProperty(
                NiwsClientConfig.NiwsClientConfigKey.TrustStorePassword,
                getPropValue(TRUST_STORE_PASSWORD,
                        TRUST_STORE_PASSWORD_PROP));

        // Registration uses REST_CLIENT_NAME, the same name that prefixes every property written
        // above.
        return RestClientFactory.registerRestClientUsingProperties(REST_CLIENT_NAME);
    }

    private static void setNetflixConfigurationProperty(
            NiwsClientConfig.NiwsClientConfigKey configKey, String value)
            throws ConfigurationException, FileNotFoundException {
        // Writes into the shared configuration instance, so any other reader of these keys sees
        // the values.
        NetflixConfiguration
                .getConfig().setProperty(
                        REST_CLIENT_NAME + ".niws.client."
                                + configKey.key(), value);
    }

    /**
     * Used for file paths and passwords alike. Only a null value is rejected, and the IOException
     * names the missing property.
     */
    private static String getPropValue(FastProperty.StringProperty property, String propName) throws IOException {
        String passwd = property.get();
        if (passwd != null) {
            return passwd;
        }
        throw new IOException(propName + " property should be defined!");
    }
}
