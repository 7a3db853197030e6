/*
 * Incremental MAC context: callers feed data through the update overloads, then finish with
 * doFinal or doFinalB64. The delegate from the parent class does all hashing, and its raw MAC is
 * passed through makeMacEnvelope, so every result is envelope bytes rather than bare MAC output.
 * The verify methods rebuild that result and compare it with the given value, so expected values
 * must be in the same envelope form.
 */
package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.util.CryptexEqualityUtil;

/**
 * 
 * The implementation of {@link IMacContext}.
 *
 */
public class LocalMacContextImpl extends AbstractLocalMacContext implements IMacContext {
   
    /**
     * A Mac context created and ready to use.
     * 
     * @param macSpec
     * @param macKeySetName
     * @param keyManager
     */
    public LocalMacContextImpl(final MacSpec macSpec, final String macKeySetName, final IKeyManager keyManager) throws MacException {
        super(macSpec, macKeySetName, keyManager);
    }

    @Override
    public void reset() throws MacException {
        getDelegate().reset();
    }

    @Override
    public IMacContext update(final byte[] data, int offset, int length) throws MacException {
        getDelegate().update(data, offset, length);
        // Returning this lets calls chain, e.g. update(a).update(b).doFinal().
        return this;
    }

    @Override
    public IMacContext update(final byte[] data) throws MacException {
        // A null array throws NullPointerException on data.length before the delegate is reached.
        getDelegate().update(data, 0, data.length);
        return this;
    }

    @Override
    public boolean verifyFinal(final byte[] mac) throws InsufficientPrivilegeException, MacException {
        return CryptexEqualityUtil.equals(doFinal(), mac);
    }

    @Override
    public boolean verifyFinalB64(final String b64mac) throws InsufficientPrivilegeException, MacException {
        // The comparison is on Base64 text, so b64mac must be the CryptexB64 encoding of the
        // envelope bytes.
        return CryptexEqualityUtil.equals(doFinalB64(), b64mac);
    }

    @Override
    public byte[] doFinal() throws InsufficientPrivilegeException, MacException {
        byte[] mac = getDelegate().doFinal();
        return makeMacEnvelope(mac);
    }

    @Override
    public String doFinalB64() throws InsufficientPrivilegeException, MacException {
        // The encoded bytes are the envelope from doFinal, not the raw MAC.
        byte[] rawMac = doFinal();
        return CryptexB64.encode(rawMac);
    }

}
