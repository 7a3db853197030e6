package com.netflix.cryptexclient.dependency;

import com.netflix.platform.dependencycommand.NFDependencyKey;

/**
 * Enum capturing the keys associated with different Cryptex Dependency Commands. Clients should use
 * {@link #getNFDependencyKey()} to fetch a {@link NFDependencyKey} associated with an operation.
 */
public enum  CryptexDependencyKeys
{
    CryptexDecrypt,
    CryptexEncrypt,
    CryptexTrustStoreOperation,
    CryptexMacGenerate,
    CryptexMacVerify,
    CryptexSign,
    CryptexSignVerify,
    CryptexGet,
    CryptexEnvelopeGet,
    CryptexRandom,
    CryptexAsyDecrypt,
    CryptexAsyEncrypt,
    CryptexWrap,
    CryptexUnwrap;

    /**
     * The key is looked up by the constant's name. Renaming or reordering a constant changes which
     * dependency key its commands use.
     */
    public NFDependencyKey getNFDependencyKey()
    {
        return NFDependencyKey.getKey(this.name());
    }
}
