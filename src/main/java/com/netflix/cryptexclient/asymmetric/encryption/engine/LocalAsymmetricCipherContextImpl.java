package com.netflix.cryptexclient.asymmetric.encryption.engine;

import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.core.IKeyManager;

/**
 * A local implementation of the abstract AbstractAsymmetricCipherContextImpl class.
 */
public class LocalAsymmetricCipherContextImpl extends AbstractAsymmetricCipherContextImpl
{

    /**
     * The constructor
     * 
     * @param keySetName the name of the key set, such as "HELLO_WORLD"
     * @param alg the asymmetric encryption algorithm such as RSA_PRIVATE_KEY_ENVELOPE
     * @param keyManager an implement of the IKeyManager interface
     */
    public LocalAsymmetricCipherContextImpl(String keySetName, AsymmetricEncryptionAlg alg, IKeyManager keyManager) 
    {
        super(keySetName, alg, keyManager);
    }

    @Override
    public byte[] decrypt(byte[] cipherEnvelope)
    {
        // This always decrypts in process through the base class, passing null for both
        // third-party credentials.
        return super.decrypt(cipherEnvelope, null, null);
    }

    @Override
    public byte[] decryptRaw(byte[] ciphertext)
    {
        // The same rule applies as for decrypt: local only, with null credentials.
        return super.decryptRaw(ciphertext, null, null);
    }
}
