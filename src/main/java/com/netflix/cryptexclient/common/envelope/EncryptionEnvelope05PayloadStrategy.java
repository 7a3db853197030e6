/*
 * Wraps plaintext before encryption and unwraps it after decryption for version 5 envelopes.
 * createPayload computes a CRC32 over the envelope header (version, key id, key version, cipher
 * spec id, optional iv) followed by the plaintext. It then emits the plaintext as an octet string
 * with that CRC appended as a UInt32. getPlainBytes parses that layout, recomputes the CRC from
 * the decoded envelope info, and throws InvalidCipherTextException on a mismatch. Any change to a
 * header field or to the plaintext therefore fails the check. Both methods must feed identical
 * fields in identical order.
 */
package com.netflix.cryptexclient.common.envelope;

import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.util.NFCRC32;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

public class EncryptionEnvelope05PayloadStrategy implements IPayloadStrategy {
    private static final ILog logger = LogManager
            .getLogger(EncryptionEnvelope05PayloadStrategy.class);
    /**
     * Read once when the class loads, so later changes to the log level do not toggle the debug
     * output.
     */
    private static final boolean debug = logger.isDebugEnabled();

    /**
     * A shared, stateless instance handed to EncryptionEnvelope05.
     */
    private static IPayloadStrategy instance = new EncryptionEnvelope05PayloadStrategy();

    public static IPayloadStrategy getInstance() {
        return instance;
    }

    @Override
    public byte[] createPayload(
            EncryptionEnvelopeInfo encryptionEnvObj,
            byte[] plainBytes) {

        try {
            Buffer bufToCreateCRC32 = new Buffer();
            // The version is taken from the current envelope, while getPlainBytes uses
            // encryptionEnvObj.getVersion(). The CRCs agree only when these match, which is 5 for
            // the default envelope.
            bufToCreateCRC32.put(new UInt8(EncryptionEnvelope
                    .getCurrentEncryptionEnvelopeVersion()));
            bufToCreateCRC32.put(encryptionEnvObj.getKeyId());
            bufToCreateCRC32.put(encryptionEnvObj.getKeyVersion());
            bufToCreateCRC32.put(encryptionEnvObj.getCipherSpecId());

            // The iv is included only when it is non-null. The decoder applies the same rule to
            // the iv it read, so the presence of an iv must agree on both sides.
            if (encryptionEnvObj.getInitialVector() != null) {
                bufToCreateCRC32.put(encryptionEnvObj.getInitialVector());
            }
            // The plaintext is appended as raw bytes. The decoder appends plaintext.toByteArray()
            // in the same way.
            bufToCreateCRC32.put(plainBytes);

            NFCRC32 crc32Obj = new NFCRC32();
            crc32Obj.update(bufToCreateCRC32.toByteArray());

            // The long from getValue is cut to its low 32 bits, and both sides compare these int
            // forms.
            int crc32 = (int) crc32Obj.getValue();

            if (debug) {
                logger.debug("crc32 during encryption step: " + crc32);
            }

            Buffer bufToEncrypt = new Buffer();
            // The plaintext is wrapped as an octet string so the reader knows where it ends and
            // the CRC begins.
            bufToEncrypt.put(new OctetString(plainBytes));

            // The UInt32 encodes itself into the buffer directly rather than going through
            // Buffer.put.
            new UInt32(crc32).encode(bufToEncrypt);

            return bufToEncrypt.toByteArray();
        } catch (ASN1Exception e) {
            throw new IllegalArgumentException("Unable to perform encode", e);
        }
    }

    /**
     * The decrypted payload is an ASN1 octet string followed by the CRC 32.
     */
    @Override
    public byte[] getPlainBytes(byte[] decryptedPayload,
            EncryptionEnvelopeInfo encryptionEnvObj) {
        Buffer payload = new Buffer(decryptedPayload);
        OctetString plaintext;

        try {
            // Reads the same layout that createPayload writes: the octet string, then the UInt32.
            // Any bytes after the CRC are not read.
            plaintext = payload.nextOctetString();

            int actualCRC32 = payload.nextUInt32().toInt();

            if (debug) {
                logger.debug("actualCRC32 during decryption step: "
                        + actualCRC32);
            }

            Buffer bufToCreateCRC32 = new Buffer();
            // Uses the version recorded in the decoded envelope. See the note in createPayload on
            // matching versions.
            bufToCreateCRC32.put(encryptionEnvObj.getVersion());
            bufToCreateCRC32.put(encryptionEnvObj.getKeyId());
            bufToCreateCRC32.put(encryptionEnvObj.getKeyVersion());
            bufToCreateCRC32.put(encryptionEnvObj.getCipherSpecId());

            if (encryptionEnvObj.getInitialVector() != null) {
                bufToCreateCRC32.put(encryptionEnvObj.getInitialVector());
            }
            bufToCreateCRC32.put(plaintext.toByteArray());

            NFCRC32 crc32Obj = new NFCRC32();
            crc32Obj.update(bufToCreateCRC32.toByteArray());

            int expectedCRC32 = (int) crc32Obj.getValue();

            // The mismatch is logged with the envelope info before the exception is thrown, since
            // the message itself carries neither value.
            if (expectedCRC32 != actualCRC32) {
                logger.error(String
                        .format("Expected CRC32: %s, but actual is %s. The CRC32 is generated from encryption envelope: %s",
                                expectedCRC32, actualCRC32, encryptionEnvObj));

                // This is not an ASN1Exception, so it passes through the catch below unchanged.
                throw new InvalidCipherTextException(
                        "The CRC 32 was not matched with what's was expected. This may be due to corruption.");
            }
        } catch (ASN1Exception e) {
            // Truncated or malformed payloads, such as a short CRC, also end up as
            // InvalidCipherTextException.
            throw new InvalidCipherTextException(
                    "The plaintext was not formatted as expected with valid CRC32",
                    e);
        }

        // Returns only the plaintext; the CRC is discarded once it has been checked.
        return plaintext.toByteArray();
    }
}
