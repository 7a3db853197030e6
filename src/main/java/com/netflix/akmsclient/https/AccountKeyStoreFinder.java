/*
 * Finds the HTTPS keystore, truststore and their passwords for one account, reading dynamic
 * properties on every call. Each store lookup first uses a directly configured file; otherwise it
 * builds a search list of configured comma separated directories plus directories named by system
 * variables, and looks in them for a file named <base>-<env>.<suffix>, ending with a bare
 * classpath lookup. The keystore base name is the lower-cased account name, while the truststore
 * always uses "akmsclient". Passwords come from a direct property or else from account-specific
 * and environment-specific property names.
 */
package com.netflix.akmsclient.https;

import com.google.common.collect.Lists;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link IKeyStoreFinder} that looks up the keystore and truststore either from
 * directly configured files or by the convention <code>&lt;name&gt;-&lt;env&gt;.{keystore,truststore}</code>
 * in the configured search paths, and the passwords per account name and environment.
 */
public class AccountKeyStoreFinder implements IKeyStoreFinder {
    // Passwords
    private static final String KEY_STORE_PASSWORD_PROPERTY = "com.netflix.akmsclient.keystore.password";
    private static final String TRUST_STORE_PASSWORD_PROPERTY = "com.netflix.akmsclient.truststore.password";

    // Logger
    private static final ILog LOGGER = LogManager.getLogger(AccountKeyStoreFinder.class);
    // Config names and defaults
    private static final FastProperty.StringProperty KEY_STORE_SEARCH_PATH = new FastProperty.StringProperty(
            "com.netflix.akmsclient.keystore.search.path", "/apps/akmsclient");
    /**
     * Both store search paths default to the same directory, so keystore and truststore normally
     * sit side by side.
     */
    private static final FastProperty.StringProperty TRUST_STORE_SEARCH_PATH = new FastProperty.StringProperty(
            "com.netflix.akmsclient.truststore.search.path", "/apps/akmsclient");
    /**
     * Holds configuration variable names, not paths; getSearchPaths looks each one up and appends
     * its value as a search directory.
     */
    private static final FastProperty.StringProperty SYSTEM_SEARCH_PATHS = new FastProperty.StringProperty(
            "com.netflix.akmsclient.system.search.path.var", "java.endorsed.dirs,catalina.base");
    /**
     * The null default means the direct-file branch in getKeyStore is taken only when this
     * property is set.
     */
    private static final FastProperty.StringProperty KEY_STORE_FILE = new FastProperty.StringProperty(
            "com.netflix.akmsclient.keystore", null);
    private static final FastProperty.StringProperty TRUST_STORE_FILE = new FastProperty.StringProperty(
            "com.netflix.akmsclient.truststore", null);
    private static final FastProperty.StringProperty KEY_STORE_PASSWORD = new FastProperty.StringProperty(
            KEY_STORE_PASSWORD_PROPERTY, null);
    private static final FastProperty.StringProperty TRUST_STORE_PASSWORD = new FastProperty.StringProperty(
            TRUST_STORE_PASSWORD_PROPERTY, null);
    /**
     * Lower-cased once here so file names and password property names match whatever case the
     * caller passed.
     */
    private final String accountName;

    /**
     * accountName must be non-null, since toLowerCase is called on it.
     */
    public AccountKeyStoreFinder(String accountName) {
        this.accountName = accountName.toLowerCase();
    }

    @Override
    public URL getKeyStore() {
        String keystoreFile = KEY_STORE_FILE.get();
        // A configured file overrides the search entirely: if getURL can't find it, null is
        // returned and the search paths are never tried.
        if (keystoreFile != null) {
            LOGGER.infof("keystore file is directly specified in property: %s=%s",
                    new Object[]{"com.netflix.akmsclient.keystore", keystoreFile});
            return getURL(keystoreFile);
        }

        List<String> keyStorePaths = getSearchPaths(KEY_STORE_SEARCH_PATH.get());
        LOGGER.infof("key store search path list: %s", new Object[]{keyStorePaths});
        // Example: account "Foo" with an environment constant named TEST looks for
        // "foo-TEST.keystore" in each search path.
        return findFile(keyStorePaths, accountName, "keystore");
    }

    @Override
    public URL getTrustStore() {
        String truststoreFile = TRUST_STORE_FILE.get();
        if (truststoreFile != null) {
            LOGGER.infof("truststore file is directly specified in property: %s=%s",
                    new Object[]{"com.netflix.akmsclient.truststore", truststoreFile});
            return getURL(truststoreFile);
        }

        List<String> trustStorePaths = getSearchPaths(TRUST_STORE_SEARCH_PATH.get());
        LOGGER.infof("trust store search path list: %s", new Object[]{trustStorePaths});
        // The truststore name does not depend on the account, unlike the keystore name.
        String baseName = "akmsclient";

        return findFile(trustStorePaths, baseName, "truststore");
    }

    @Override
    public String getKeyStorePassword() {
        String passwd = KEY_STORE_PASSWORD.get();

        // The direct property applies to every account; only when it is unset does getPassword try
        // the account-specific names built from the same property name.
        if (passwd != null) {
            LOGGER.infof("keystore password is directly specified in property: %s",
                    new Object[]{KEY_STORE_PASSWORD_PROPERTY});
        } else {
            passwd = getPassword(KEY_STORE_PASSWORD_PROPERTY);
        }

        return passwd;
    }

    @Override
    public String getTrustStorePassword() {
        String passwd = TRUST_STORE_PASSWORD.get();

        if (passwd != null) {
            LOGGER.infof("truststore password is directly specified in property: %s",
                    new Object[]{TRUST_STORE_PASSWORD_PROPERTY});
        } else {
            passwd = getPassword(TRUST_STORE_PASSWORD_PROPERTY);
        }

        return passwd;
    }

    /**
     * Get URL from a given file name.
     * 
     * @param fileName
     * @return the URL of the existing file, or null if it can't be found
     */
    private URL getURL(String fileName) {
        File keystoreFile = new File(fileName);
        // The name is resolved through NetflixConfiguration, and the resulting URL's path must
        // then exist on disk, so a URL whose path is not an existing file counts as not found.
        URL fileUrl = NetflixConfiguration.getResource(keystoreFile.getPath());
        if (fileUrl != null && new File(fileUrl.getPath()).exists()) {
            if (LOGGER.isLevelEnabled(LogManager.Level.INFO)) {
                LOGGER.infof("Found the file %s at location %s", new Object[]{fileName, fileUrl});
            }

            return fileUrl;
        }

        if (LOGGER.isLevelEnabled(LogManager.Level.INFO)) {
            LOGGER.infof("Failed to find the file %s", new Object[]{fileName});
        }

        return null;
    }

    /**
     * Get the list of paths to search, made of the given comma separated paths plus the values
     * of the configured system path variables.
     * 
     * @param pathString
     * @return an unmodifiable list of paths
     */
    private List<String> getSearchPaths(String pathString) {
        // Build up the list of paths
        String[] paths = pathString.split(",");
        // Copied into a mutable list so system directories can be appended after the configured
        // ones, which are therefore searched first.
        List<String> result = Lists.newArrayList(paths);
        String pathVars = SYSTEM_SEARCH_PATHS.get();
        if (pathVars != null) {
            for (String var : pathVars.split(",")) {
                String path = NetflixConfiguration.getConfigInstance().getString(var);

                // Unset or blank variables are skipped, so a missing variable never adds an empty
                // directory.
                if (path != null && path.trim().length() > 0) {
                    result.add(path);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debugf("The path %s is added to the list to paths to search. ", new Object[]{path});
                    }
                }
            }
        }

        // The list is wrapped unmodifiable before being handed to findFile.
        return Collections.unmodifiableList(result);
    }

    /**
     * Get a password based on environment, if defined. Otherwise, use the catch-all password.
     * 
     * @param prefix
     * @return the password, possibly null
     */
    private String getPassword(String prefix) {
        // Example: prefix "com.netflix.akmsclient.keystore.password" and account "foo" give
        // "com.netflix.akmsclient.keystore.password.foo" here, and with an environment constant
        // TEST the lookup at the end uses "...password.foo.TEST".
        final String fallbackProp = String.format("%s.%s", prefix, accountName);

        final String fallbackPassword = NetflixConfiguration.getConfigInstance().getString(fallbackProp, null);

        if (fallbackPassword == null) {
            LOGGER.infof("Null password for property %s. Will try again", new Object[]{fallbackProp});
        }

        NetflixConfiguration.EnvironmentEnum env = NetflixConfiguration.getEnvironmentEnum();

        // Without an environment only the account-level password can apply; the warning about it
        // being null is logged only when debug logging is enabled.
        if (env == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The property netflix.environment is null. Use the fallback password. ");

                if (fallbackPassword == null) {
                    LOGGER.warnf("The fallback password of the property %s is null", new Object[]{fallbackProp});
                }
            }

            return fallbackPassword;
        }

        final String prop = String.format("%s.%s.%s", prefix, accountName, env.name());

        // The environment-specific value wins; when it is absent the account-level value, possibly
        // null, is returned.
        return NetflixConfiguration.getConfigInstance().getString(prop, fallbackPassword);
    }

    /**
     * Find the file based on the given properties
     * 
     * @param searchPaths
     * @param baseName
     * @param suffix
     * @return the URL of the file, or null if it can't be found
     */
    private URL findFile(List<String> searchPaths, String baseName, String suffix) {
        NetflixConfiguration.EnvironmentEnum env = NetflixConfiguration.getEnvironmentEnum();

        // Unlike the password lookup, file lookup can't proceed without an environment, because
        // the environment name is part of the file name.
        if (env == null) {
            throw new IllegalStateException(
                    "Null value of the property 'netflix.environment'. You need to set it so I know which file to load. The convention of the file: <account_name>-<env>.{keystore,truststore}");
        }

        final String fileName = String.format("%s-%s.%s", baseName, env.name(), suffix);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debugf("The search paths to look for the file %s: %s", new Object[]{fileName, searchPaths});
        }

        // Paths are tried in list order and the first existing file wins.
        for (String path : searchPaths) {
            File keystoreFile = new File(path, fileName);
            URL fileUrl = NetflixConfiguration.getResource(keystoreFile.getPath());
            if (fileUrl != null && new File(fileUrl.getPath()).exists()) {
                if (LOGGER.isLevelEnabled(LogManager.Level.INFO)) {
                    LOGGER.infof("Found the file %s at location %s", new Object[]{fileName, fileUrl});
                }

                return fileUrl;
            }
        }

        LOGGER.info("Can't find file in the user specified paths. Try classpaths directly..");
        // This last lookup uses the bare file name and skips the on-disk existence check, so it
        // may return a non-file URL or null.
        return NetflixConfiguration.getResource(fileName);
    }
}
