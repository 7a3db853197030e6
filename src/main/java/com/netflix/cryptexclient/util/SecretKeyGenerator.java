package com.netflix.cryptexclient.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Makes new application keys for {@link KeyCrypto}: a random AES-256 key in base 64.
 */
public class SecretKeyGenerator {

    public static String generateSecretKeyInB64() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return CryptexB64.encode(generator.generateKey().getEncoded());
    }
}
