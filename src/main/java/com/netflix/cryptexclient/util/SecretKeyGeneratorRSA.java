/*
 * Generates an RSA key pair of the requested size and returns it as a CryptexKeyPair: the public
 * key's encoding, the private key's encoding and the algorithm name.
 */
package com.netflix.cryptexclient.util;

import com.netflix.cryptexclient.asymmetric.CryptexKeyPair;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Makes new RSA key pairs for {@link KeyCrypto}.
 */
public class SecretKeyGeneratorRSA {

    public static CryptexKeyPair generateNewRSAKeyPair(int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize);
            KeyPair pair = generator.generateKeyPair();
            return new CryptexKeyPair(pair.getPublic().getEncoded(), pair.getPrivate().getEncoded(), "RSA");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support RSA, so a missing algorithm is turned into an
            // unchecked state error. A key size the generator rejects fails inside initialize with
            // that method's own exception.
            throw new IllegalStateException(e);
        }
    }
}
