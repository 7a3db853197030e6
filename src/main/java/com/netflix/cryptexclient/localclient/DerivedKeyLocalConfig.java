/*
 * Holds the configuration used when keys are derived: a default cipher spec name, two length
 * settings and a hash algorithm name, each read from its own property key with a built-in
 * fallback. getDefaultDerivedKeyCipherSpec turns the current spec name into a CipherSpec.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.config.FastProperty;
import com.netflix.cryptexclient.CipherSpec;

public class DerivedKeyLocalConfig {
    //Configuration parameters for deriving keys
    public static final FastProperty.StringProperty DEFAULT_DERIVED_KEY_CIPHER_SPEC = new FastProperty.StringProperty("com.netflix.cryptexclient.clientcrypto.defaultCipherSpec", "AES_128_ECB_PKCS5");
    public static final FastProperty.IntProperty KDE_LENGTH = new FastProperty.IntProperty("com.netflix.cryptexclient.clientcrypto.kdeLength", 128);
    public static final FastProperty.IntProperty KDH_LENGTH = new FastProperty.IntProperty("com.netflix.cryptexclient.clientcrypto.kdhLength", 256);
    public static final FastProperty.StringProperty ESN_HASH_ALGORITHM = new FastProperty.StringProperty("com.netflix.cryptexclient.clientcrypto.esnHashAlgo", "SHA-384");

    public static CipherSpec getDefaultDerivedKeyCipherSpec() {
        // With the default value this resolves the name AES_128_ECB_PKCS5 through
        // CipherSpec.valueOf.
        return CipherSpec.valueOf(DEFAULT_DERIVED_KEY_CIPHER_SPEC.get());
    }
}
