/*
 * Builds the same CRC32-protected payload as the standard version 5 strategy, except that the
 * plaintext octet string is written with putWithLegacyEncode. Decoding is inherited, so
 * getPlainBytes reads the plaintext with the standard nextOctetString.
 */
package com.netflix.cryptexclient.common.envelope;

import com.netflix.cryptexclient.util.NFCRC32;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;

@Deprecated
public class EncryptionEnvelope05LegacyPayloadStrategy extends
        EncryptionEnvelope05PayloadStrategy {

    @Override
    public byte[] createPayload(EncryptionEnvelopeInfo encryptionEnvObj,
            byte[] plainBytes) {
        try {
            Buffer bufToCreateCRC32 = new Buffer();
            // The version comes from the currently selected envelope, not from encryptionEnvObj.
            // This mirrors the parent.
            bufToCreateCRC32.put(new UInt8(EncryptionEnvelope
                    .getCurrentEncryptionEnvelopeVersion()));
            bufToCreateCRC32.put(encryptionEnvObj.getKeyId());
            bufToCreateCRC32.put(encryptionEnvObj.getKeyVersion());
            bufToCreateCRC32.put(encryptionEnvObj.getCipherSpecId());

            if (encryptionEnvObj.getInitialVector() != null) {
                bufToCreateCRC32.put(encryptionEnvObj.getInitialVector());
            }
            // The raw plaintext bytes go into the checksum input; they are not wrapped as an octet
            // string.
            bufToCreateCRC32.put(plainBytes);

            NFCRC32 crc32Obj = new NFCRC32();
            crc32Obj.update(bufToCreateCRC32.toByteArray());

            // getValue returns a long, and the cast keeps its low 32 bits. For example, 0xFFFFFFFF
            // becomes -1.
            int crc32 = (int) crc32Obj.getValue();
            Buffer bufToEncrypt = new Buffer();
            // The only difference from the parent's payload layout.
            bufToEncrypt.putWithLegacyEncode(new OctetString(plainBytes));
            // The CRC follows the plaintext, which is where getPlainBytes expects to find it.
            new UInt32(crc32).encode(bufToEncrypt);
            return bufToEncrypt.toByteArray();
        } catch (ASN1Exception e) {
            throw new IllegalArgumentException("Unable to perform encode", e);
        }
    }

}
