/*
 * Bouncy Castle setup for plain CBC-MAC over AES: the constructor accepts only CBC_MAC specs in
 * CBC mode with AES, and getMacInstance picks the padding from the spec's cipher padding.
 */
package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.util.CryptexB64;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;

/**
 * CBC_MAC using the blockcipher API.
 */

public class CbcBlockCipherMacConfiguration implements BCMacConfiguration {

    private MacSpec macSpec;

    public CbcBlockCipherMacConfiguration(MacSpec spec)throws MacException {
        this.macSpec = spec;

        if(spec.getMacType() != MacType.CBC_MAC){
            throw new MacException(String.format("Invlaid MAC type: %s. Expected: %s", spec.getMacType(), MacType.CBC_MAC));
        }

        CipherSpec cipherSpec = macSpec.getCipherSpec();
        if(cipherSpec.getMode() != CipherSpec.CipherMode.CBC){
            throw new MacException(String.format("Invalid cipher mode: %s. OMAC accepts only cipher mode CBC", cipherSpec.getMode()) );
        }

        if(cipherSpec.getAlg() != CipherSpec.Algorithm.AES){
            throw new MacException(String.format("Unsupported algorithm: %s. Only AES-flavored CBC-MAC is supported", cipherSpec.getAlg()));
        }
    }

    /**
     * The tag is one full block (block size in bits). With NONE, Bouncy Castle zero-fills a
     * partial last block; PKCS5 maps to PKCS7Padding, the same scheme for a 16-byte AES block,
     * e.g. 20 input bytes get 12 pad bytes of value 12. Any other padding throws MacException.
     */
    @SuppressWarnings("all")
    public Mac getMacInstance() throws MacException {

        CipherSpec cipherSpec = macSpec.getCipherSpec();
        CipherSpec.Padding padding = cipherSpec.getPadding();

        switch(padding){
            case NONE:
                return new org.bouncycastle.crypto.macs.CBCBlockCipherMac(new org.bouncycastle.crypto.engines.AESEngine(), cipherSpec.getBlockSizeInBit());
            case PKCS5 :
                return new org.bouncycastle.crypto.macs.CBCBlockCipherMac(new org.bouncycastle.crypto.engines.AESEngine(), cipherSpec.getBlockSizeInBit(), new org.bouncycastle.crypto.paddings.PKCS7Padding());
             default:
                 throw new MacException(String.format("Unsupported padding: %s for CBCBlockCipherMac", padding));
        }
    }


    /**
     * Raw key bytes decoded from the base64 key value; no length check is made here, so the key
     * length alone decides the AES variant.
     */
    public CipherParameters getCipherParameters(KeyDefinition info) throws MacException {
        return new org.bouncycastle.crypto.params.KeyParameter(CryptexB64.decodeToByteArray(info.getKeyValue()));
    }


    public MacSpec getMacSpec() {
        return this.macSpec;
    }
}
