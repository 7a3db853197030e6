package com.netflix.cryptexclient.signature.pgp;

/**
 * An abstraction that allows for PGP signature and retrieving the PGP public key.
 */
public interface IPGPSignatureContext
{
    /**
     * Sign the value specified using the PGP signature.
     * 
     * <B>NOTE: </B>Signature is NOT based on base64 encoding of the data.
     * In other words, signature is not created with the value specified, it is created with
     * the <tt>byte[]</tt> of the value specified.
     *
     * @param value The value to sign.
     * @return The set of signature bytes.
     */
    public abstract byte[] signPGP(byte[] value);

    /**
     * Retrieve the byte encoded form of the public PGP key that will be associated with the PGP signature.
     *
     * @return A byte encoded form of the PGP public key.
     */
    public abstract byte[] getPGPEncodedPublicKey();
    
}
