/*
 * Builds a PGP signature context that fails at construction unless the key manager already holds
 * the key pair, then signs and exports keys through the inherited methods.
 */
package com.netflix.cryptexclient.signature.pgp;

import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.util.CryptexTimeKeeper;

/**
 * Signature context implementation for a PGP key managed entirely in memory locally.
 */
public class LocalPGPSignatureContextImpl extends AbstractPGPSignatureContextImpl
{
    public LocalPGPSignatureContextImpl(String keySetName, CryptexTimeKeeper timeKeeper, IKeyManager keyManager)
    {
        super(keySetName, timeKeeper, keyManager);
        // Runs after super has rejected a null manager, so this lookup cannot dereference null,
        // and a missing key fails here instead of on first use.
        if (keyManager.getKeyInfo(KeyType.ASYMMETRIC_KEY_PAIR, keySetName) == null) {
            throw new IllegalStateException("Local PGP Signature Context MUST have key in keymanager to function. Missing key name: " + keySetName);
        }
    }
}
