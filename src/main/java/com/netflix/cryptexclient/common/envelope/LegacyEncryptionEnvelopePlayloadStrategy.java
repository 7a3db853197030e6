package com.netflix.cryptexclient.common.envelope;

/**
 * Payload of the envelope versions before 5: the plain bytes themselves, with no length or CRC.
 */
public class LegacyEncryptionEnvelopePlayloadStrategy implements IPayloadStrategy {
    private static final IPayloadStrategy instance = new LegacyEncryptionEnvelopePlayloadStrategy();

    public static IPayloadStrategy getInstance() {
        return instance;
    }

    @Override
    public byte[] createPayload(EncryptionEnvelopeInfo envInfo, byte[] plainBytes) {
        return plainBytes;
    }

    @Override
    public byte[] getPlainBytes(byte[] decryptedPayload, EncryptionEnvelopeInfo envInfo) {
        return decryptedPayload;
    }
}
