package com.netflix.cryptexclient.signature;

/**
 * Interface for Cryptex PKSignatureEnvelopeProcessor specified in the
 * Cryptex Private Key Signature spec.
 */
public interface IPKSignatureEnvelopeProcessor {

    /**
     * Encodes binary signature data into the envelope specified in the
     * Cryptex Private Key Signature spec.
     * 
     * @param keyId
     *            - id of the key with which the signature was generated
     * @param keyVersion
     *            - the version of the key
     * @param signatureAlg
     *            - signature algorithm that was used to create the signature
     * @param signature
     *            - binary representation of the signature
     * @return bytes array that can be saved in a file and sent to a remote
     *         system to be read by another {@code IPKSignatureEnvelopeProcessor}
     *         .decode call.
     */
    public byte[] encode(short keyId, short keyVersion, PKSignatureAlg signatureAlg, byte[] signature);

    /**
     * Decodes the raw binary signature from the provided envelope signature
     * 
     * @param encodedSignature
     *            - binary data representing signature and envelope properties of
     *            the signature as specified in the Cryptex Private Key Signature spec
     * @return raw bytes of the encrypted signature without envelope properties
     * @throws InvalidPKSignatureException - if the encodedSignature is not a valid 'envelope' signature
     *         specified in the Cryptex Private Key Signature spec
     */
    public byte[] decode(byte[] encodedSignature) throws InvalidPKSignatureException;

    /**
     * In addition to decoding raw signature from the provided encrypted
     * signature format specified in the Cryptex Private Key Signature spec,
     * this method provides additional information that was saved with the signature.
     * 
     * @param encodedSignture
     *            - binary data representing signature and envelope properties of
     *            the signature as specified in the Cryptex Private Key Signature spec
     * @return {@code PKSignatureEnvelopeProperties} wrapper object for all
     *         properties
     * @throws InvalidPKSignatureException - if the encodedSignature is not a valid
     *         'envelope' signature specified in the Cryptex Private Key Signature spec
     */
    public PKSignatureEnvelopeProperties getEnvelope(byte[] encodedSignture) throws InvalidPKSignatureException;
}
