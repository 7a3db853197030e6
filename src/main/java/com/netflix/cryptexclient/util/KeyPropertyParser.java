/*
 * Builds a KeyStore from configuration. It lists the application-key properties, then decodes the
 * key-encryption key once. It then base-64-decodes and AES-decrypts each property's value, keeping
 * the UTF-8 result under the property name in the order the names are listed.
 */
package com.netflix.cryptexclient.util;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.keys.KeyLoadingException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.configuration.Configuration;

/**
 * Reads the application keys from configuration. Each property named
 * netflix.cryptexclient.application.key* holds a key-definition string encrypted (AES-256/ECB/PKCS5,
 * base 64) under the key in netflix.cryptexclient.encryption.key, as {@link KeyCrypto} writes them.
 */
public class KeyPropertyParser {
    static final String KEY_ENCRYPTION_KEY_NAME = "netflix.cryptexclient.encryption.key";
    static final String APPLICATION_KEY_PROPERTY_NAME_PREFIX = "netflix.cryptexclient.application.key";

    public static KeyStore parseProperties(Configuration config) throws KeyLoadingException {
        Map<String, String> keys = new LinkedHashMap<String, String>();
        Iterator<?> names = config.getKeys(APPLICATION_KEY_PROPERTY_NAME_PREFIX);
        // With no application-key properties the key-encryption key is never read, so its absence
        // is not an error and the store is simply empty.
        if (!names.hasNext()) {
            return new KeyStore(keys);
        }
        String b64Kek = config.getString(KEY_ENCRYPTION_KEY_NAME);
        // A missing property and a decoder result of null both lead to the same
        // KeyLoadingException.
        byte[] kek = b64Kek == null ? null : CryptexB64.decodeToByteArray(b64Kek);
        if (kek == null) {
            throw new KeyLoadingException("Missing or invalid key encryption key " + KEY_ENCRYPTION_KEY_NAME);
        }
        SecretKeySpec keySpec = new SecretKeySpec(kek, "AES");
        while (names.hasNext()) {
            String name = (String) names.next();
            // A failure on any one property, whether in decoding, decrypting or converting the
            // charset, stops the whole load with an exception that names that property. No partial
            // store is returned.
            try {
                byte[] cipherBytes = CryptexB64.decodeToByteArray(config.getString(name));
                byte[] plainBytes = CryptographyServiceImpl.getInstance().decrypt(CipherSpec.AES_256_ECB_PKCS5, keySpec, cipherBytes);
                keys.put(name, new String(plainBytes, "UTF-8"));
            } catch (Exception e) {
                throw new KeyLoadingException("Unable to decrypt application key " + name, e);
            }
        }
        return new KeyStore(keys);
    }
}
