/*
 * One-shot MAC over a byte array or an input stream. Each digest call feeds the whole input to the
 * delegate, finishes it and wraps the result with makeMacEnvelope. The verify methods recompute
 * through digest or digestB64 and compare. Null input gets NullPointerException and empty input
 * IllegalStateException, and IOException from the stream is wrapped in MacException.
 */
package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.util.CryptexEqualityUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The implementation class of {@link IMacSimpleContext}.
 * 
 */
public class LocalMacSimpleContextImpl extends AbstractLocalMacContext implements IMacSimpleContext {

    /**
     * Chunk size for stream reads; a 600-byte stream reaches the delegate as 256, 256 and 88
     * bytes.
     */
    private static final int BYTE_BUFFER_SIZE = 256;
    
    /**
     * A Mac context for the given specification, key name and key manager.
     * 
     * @param macSpec
     * @param macKeySetName
     * @param keyManager
     */
    public LocalMacSimpleContextImpl(final MacSpec macSpec, final String macKeySetName, final IKeyManager keyManager) throws MacException {
        super(macSpec, macKeySetName, keyManager);
    }

    @Override
    public byte[] digest(final InputStream data) throws InsufficientPrivilegeException, MacException {
        if (data == null) {
            throw new NullPointerException("The given input stream can't be null");
        }
        
        final byte[] buffer = new byte[BYTE_BUFFER_SIZE];
        int read = 0;
        try {
            // The stream is rejected as empty only when its first read already reaches its end.
            read = data.read(buffer);
            // With a non-empty buffer, read returns -1 only at end of stream, so this catches a
            // stream with no bytes.
            if(read <= 0) {
                throw new IllegalStateException("The given input stream can't be empty");
            }
        } catch (final IOException e) {
            throw new MacException("Error when checking availability of given input stream. ", e);
        }       
        
        try {
            // The do-while feeds the chunk already read by the emptiness check before reading
            // again, and stops once read returns -1.
            do {
                getDelegate().update(buffer, 0, read);
            } while ((read = data.read(buffer)) > 0);
        } catch (final IOException e) {
            throw new MacException("Error when reading data out of given input stream. ", e);            
        }
        // Only after every chunk is fed does the delegate finish the MAC.
        return makeMacEnvelope(getDelegate().doFinal());
    }

    @Override
    public byte[] digest(final byte[] data) throws InsufficientPrivilegeException, MacException {
        if (data == null) {
            throw new NullPointerException("The given message in byte array can't be null. ");
        }
        if(data.length == 0) {
            throw new IllegalStateException("The given data can't be empty. ");
        }
        // The array is fed and the MAC finished in a single delegate call.
        return makeMacEnvelope(getDelegate().doFinal(data));
    }

    @Override
    public String digestB64(final byte[] message) throws InsufficientPrivilegeException, MacException {
        // Empty or null input fails inside digest, before any encoding.
        final byte[] rawMac = digest(message);        
        return CryptexB64.encode(rawMac);
    }

    @Override
    public boolean verify(final InputStream data, final byte[] mac) throws InsufficientPrivilegeException, MacException {
        // The stream is read to its end by digest, so it can't be read again for this check.
        return CryptexEqualityUtil.equals(digest(data), mac);
    }

    @Override
    public boolean verify(final byte[] data, final byte[] mac) throws InsufficientPrivilegeException, MacException {
        return CryptexEqualityUtil.equals(digest(data), mac);
    }

    @Override
    public boolean verifyB64(final byte[] data, final String b64mac) throws InsufficientPrivilegeException, MacException {
        return CryptexEqualityUtil.equals(digestB64(data), b64mac);
    }

}
