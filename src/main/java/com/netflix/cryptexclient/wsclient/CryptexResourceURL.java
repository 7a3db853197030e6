/*
 * Maps each Cryptex REST resource to a path read from configuration when the enum is initialized,
 * joined at call time with a base URL property. Constants given no base use the service base URL;
 * the bootstrap constants use the bootstrap base URL. A missing or empty path property stops enum
 * initialization with an IllegalStateException. getURL reads the base property on every call, so a
 * changed base applies at once while the path stays fixed. joinUrl trims both parts and removes
 * one slash from each side of the join before putting a single slash between them.
 */
package com.netflix.cryptexclient.wsclient;

import com.google.common.base.Preconditions;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CryptexClientManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Convenient enum to facilitate access to configured Cryptex resource base URL
 *
 */
public enum CryptexResourceURL {
    // There should be only one value per REST API path
    ENCRYPTION_KEY("netflix.cryptexclient.encryptionkey.url"),
    /**
     * The resource that BasicWSCipherContextImpl posts its decryption requests to.
     */
    DECRYPTION("netflix.cryptexclient.decryption.url"),
    ENCRYPTION_ENVELOPE("netflix.cryptexclient.encryptionEnvelope.url"),
    ENCRYPTION("netflix.cryptexclient.encryption.url"),
    CRYPTO_SUPPORT_DECRYPTION("netflix.cryptexclient.crypto.decryption.url"),
    MAC_KEY("netflix.cryptexclient.mackey.url"),
    MAC("netflix.cryptexclient.mac.url"),
    MAC_VERIFICATION("netflix.cryptexclient.mac.verification.url"),

    PRESHARED_KEY_ENCRYPTION("netflix.cryptexclient.presharedkey.encryption.url"),
    PRESHARED_KEY_DECRYPTION("netflix.cryptexclient.presharedkey.decryption.url"),
    PRESHARED_KEY_MAC("netflix.cryptexclient.presharedkey.mac.url"),
    
    TICKETED_PRESHARED_KEY_ENCRYPTION("netflix.cryptexclient.ticketedpresharedkey.encryption.url"),
    TICKETED_PRESHARED_KEY_DECRYPTION("netflix.cryptexclient.ticketedpresharedkey.decryption.url"),
    TICKETED_PRESHARED_KEY_MAC("netflix.cryptexclient.ticketedpresharedkey.mac.url"),
    MODEL_GROUP_KEY_ENCRYPTION("netflix.cryptexclient.modelgroupkey.encryption.url"),
    MODEL_GROUP_KEY_DECRYPTION("netflix.cryptexclient.modelgroupkey.decryption.url"),
    MODEL_GROUP_KEY_MAC("netflix.cryptexclient.modelgroupkey.mac.url"),
    TICKETED_MODEL_GROUP_KEY_ENCRYPTION("netflix.cryptexclient.ticketedmodelgroupkey.encryption.url"),
    TICKETED_MODEL_GROUP_KEY_DECRYPTION("netflix.cryptexclient.ticketedmodelgroupkey.decryption.url"),
    TICKETED_MODEL_GROUP_KEY_MAC("netflix.cryptexclient.ticketedmodelgroupkey.mac.url"),
    ACCESS_KEY("netflix.cryptexclient.accesskey.url"),
    CRYPTEX_ACCESS_KEY("netflix.cryptexclient.cryptexAccessKey.url"),
    RANDOM_DATA("netflix.cryptexclient.randomdata.url"),
    ASY_KEY("netflix.cryptexclient.asymmetrickey.url"),
    ASY_SIGN("netflix.cryptexclient.asymmetricsign.url"),
    ASY_SIGN_PGP("netflix.cryptexclient.asymmetricsignPGP.url"),
    ASY_GET_PGP("netflix.cryptexclient.asymmetrickeyPGP.url"),
    ASY_DECRYPT("netflix.cryptexclient.asymmetric.decrypt.url"),
    ASY_DECRYPT_RAW("netflix.cryptexclient.asymmetric.decryptRaw.url"),
    WRAP("netflix.cryptexclient.wrap.url"),
    UNWRAP("netflix.cryptexclient.unwrap.url"),
    ASY_GET_PROXIED("netflix.cryptexclient.asymmetricProxiedKey.url"),
    ASY_SIGN_PROXIED("netflix.cryptexclient.asymmetricProxiedSign.url"),
    ASY_GET_LIST_PROXIED("netflix.cryptexclient.asymmetricProxiedKeyList.url"),

    PRESHARED_KEY_WRAP("netflix.cryptexclient.presharedkey.wrap.url"),
    PRESHARED_KEY_UNWRAP("netflix.cryptexclient.presharedkey.unwrap.url"),
    TICKETED_PRESHARED_KEY_WRAP("netflix.cryptexclient.ticketedpresharedkey.wrap.url"),
    TICKETED_PRESHARED_KEY_UNWRAP("netflix.cryptexclient.ticketedpresharedkey.unwrap.url"),
    TICKETED_PRESHARED_KEY_DERIVED_WRAP("netflix.cryptexclient.ticketedpresharedkey.derived.wrap.url"),
    TICKETED_PRESHARED_KEY_DERIVED_UNWRAP("netflix.cryptexclient.ticketedpresharedkey.derived.unwrap.url"),

    MODEL_GROUP_KEY_WRAP("netflix.cryptexclient.modelgroupkey.wrap.url"),
    MODEL_GROUP_KEY_UNWRAP("netflix.cryptexclient.modelgroupkey.unwrap.url"),
    TICKETED_MODEL_GROUP_KEY_WRAP("netflix.cryptexclient.ticketedmodelgroupkey.wrap.url"),
    TICKETED_MODEL_GROUP_KEY_UNWRAP("netflix.cryptexclient.ticketedmodelgroupkey.unwrap.url"),

    // Bootstrapping REST call, overriding base URL
    BOOTSTRAP_LIST("netflix.cryptexclient.bootstrap.list", CryptexClientManager.Configurations.CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL),
    BOOTSTRAP_GEN_DC("netflix.cryptexclient.bootstrap.gen.dc", CryptexClientManager.Configurations.CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL),
    BOOTSTRAP_GEN_CLOUD("netflix.cryptexclient.bootstrap.gen.cloud", CryptexClientManager.Configurations.CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL),
    BOOTSTRAP_TOKEN_DECRYPTION("netflix.cryptexclient.bootstrap.token.decryption.url" ,CryptexClientManager.Configurations.CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL),
    BOOTSTRAP_USER_CREDENTIAL_ENCRYPTION("netflix.cryptexclient.bootstrap.user.credential.encryption.url" ,CryptexClientManager.Configurations.CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL)
    ;

    /**
     * Set once in the constructor and never re-read, so a changed path property has no effect
     * until the class is loaded again.
     */
    private String path;
    /**
     * A property handle, not a value; getURL calls get on it each time.
     */
    private FastProperty.StringProperty baseUrl;

    CryptexResourceURL(String propertyName, FastProperty.StringProperty baseUrlProperty) {
        try {
            NetflixConfiguration config = NetflixConfiguration.getInstance();
            // An exception here is thrown during enum initialization, so the first use of any
            // constant fails with ExceptionInInitializerError and later uses with
            // NoClassDefFoundError.
            path = getURLProperty(config, propertyName);
        } catch (Exception e) {
            // Also rewraps the IllegalStateException from getURLProperty, so its message ends up
            // inside "Unable to read configuration: ...".
            throw new IllegalStateException("Unable to read configuration: " + e.getMessage(), e);
        }
        baseUrl = baseUrlProperty;
    }

    CryptexResourceURL(String propertyName) {
        // Every constant declared with only a property name shares the service base URL property.
        this(propertyName, CryptexClientManager.Configurations.CRYPTEX_SERVICE_BASE_URL);
    }

    public String getPath() {
        return this.path;
    }

    /**
     * @return the complete URL under this resource's configured base URL
     */
    public String getURL () {
        // For example, a base of "svc/api/" and a path of "/decrypt" give "svc/api/decrypt".
        return joinUrl(baseUrl.get(), path);
    }

    /**
     * @return the URI of the URL path
     * @throws IllegalStateException
     * if the url path is not syntactically valid
     */
    public URI getURI() {
        try {
            return new URI(getURL());
        } catch (URISyntaxException e) {
            // Builds the message by calling getURL again, so it shows the base value current at
            // that moment.
            throw new IllegalStateException (String.format("The service URL %s is not a valid URI: %s", getURL(), e.getMessage()), e);
        }
    }

    /**
     * Use this should only when you want to call a non-default base URL
     * @param base
     * the base URL
     * @return
     * the complete URL (with the given base)
     */
    public String getURL(String base) {
        // The base must be non-null and not blank, or joinUrl throws NullPointerException or
        // IllegalArgumentException.
        return joinUrl(base, this.path);
    }

    private String getURLProperty(NetflixConfiguration config, String key) {
        String url = config.getString(key);
        // isEmpty does not trim, so a whitespace-only value passes here; joinUrl then treats that
        // path as blank and returns just the base.
        if ( StringUtils.isEmpty(url)) {
            throw new IllegalStateException("Unable to find required property: '" + key + "'");
        }
        return url;
    }

    public static String joinUrl(String base, String path) {
        // Preconditions throws NullPointerException for a null base and IllegalArgumentException
        // for a blank one.
        Preconditions.checkNotNull(base, "The first URI shouldn't be null");
        Preconditions.checkArgument(!base.trim().isEmpty(), "The first URI should not be an empty string");
        if (path == null || path.trim().isEmpty()) {
            // With no path, the trimmed base is returned as is, keeping any trailing slash.
            return base.trim();
        } else {
            String trimmedBase  = base.trim();
            if (trimmedBase.endsWith("/")) {
                // Only one slash is removed from each side: base "a//" and path "//b" give
                // "a///b".
                trimmedBase = trimmedBase.substring(0, trimmedBase.length() - 1).trim();
            }
            String trimmedPath = path.trim();
            if (trimmedPath.startsWith("/")) {
                // Trimmed again after stripping, so " / b" becomes "b" rather than " b".
                trimmedPath = trimmedPath.substring(1, trimmedPath.length()).trim();
            }

            return String.format("%s/%s", trimmedBase, trimmedPath);
        }
    }
}
