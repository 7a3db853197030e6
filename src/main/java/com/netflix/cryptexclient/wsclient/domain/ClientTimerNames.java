/*
 * Defines string constants used as names for timers around client operations. Only the two MAC
 * names carry the "CryptexClient" prefix; the rest are bare. Most names end with a dot, while the
 * Decryption, Envelope, RandomSeed and Bootstrap names do not, so text appended directly to a
 * dotted name is separated by a dot and text appended to the others is not.
 */
package com.netflix.cryptexclient.wsclient.domain;

public class ClientTimerNames {

    public final static String TIMER_PREFIX = "CryptexClient";

    public final static String ENCRYPTION_TIMER_NAME = "Encryption.";
    public final static String GET_KEY_TIMER_NAME = "GetKey.";
    /**
     * TIMER_PREFIX has no trailing dot, so this concatenation yields
     * "CryptexClient.MAC.Creation."; the verification name below likewise yields
     * "CryptexClient.MAC.Verification.".
     */
    public final static String MAC_CREATION_TIMER_NAME = TIMER_PREFIX + ".MAC.Creation.";
    public final static String MAC_VERIFICATION_TIMER_NAME = TIMER_PREFIX + ".MAC.Verification.";
    public final static String SIGN_TIMER_NAME = "Sign.";
    public final static String SIGN_PGP_TIMER_NAME = "SignPGP.";
    public final static String SIGN_PROXY_TIMER_NAME = "SignProxy.";
    public final static String ASY_GET_PROXY_NAME = "AsyGetProxy.";
    public final static String ASY_GET_PROXY_LIST_NAME = "AsyGetProxyListName.";
    public final static String GET_PGP_TIMER_NAME = "GetPGP.";
    public final static String ASY_DECRYPT_TIMER_NAME = "DecryptAsy.";
    public final static String WRAP_TIMER_NAME = "Wrap.";
    public final static String UNWRAP_TIMER_NAME = "Unwrap.";
    /**
     * From here down the names have no trailing dot, unlike the names above except the prefix.
     */
    public final static String DECRYPTION_TIMER_NAME = "Decryption";
    public final static String ENCRYPTION_ENVELOPE_TIMER_NAME = "Envelope";
    public final static String RANDOM_SEED_TIMER_NAME = "RandomSeed";
    public final static String DECRYPTION_WITH_CRYPTO_SUPPORT_TIMER_NAME = "Decryption.With.Crypto";
    public final static String BOOTSTRAP_LIST_TIMER_NAME = "Bootstrap.List";
    public final static String BOOTSTRAP_GEN_DC_TIMER_NAME = "Bootstrap.Gendc";
    public final static String BOOTSTRAP_GEN_CLOUD_TIMER_NAME = "Bootstrap.Gencloud";
    public final static String BOOTSTRAP_TOKEN_DECRYPTION_TIMER_NAME = "Bootstrap.Token.Decryption";
    public final static String BOOTSTRAP_USER_CREDENTIAL_ENCRYPTION_TIMER_NAME = "Bootstrap.User.Credential.Encryption";
}
