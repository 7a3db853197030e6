/*
 * Bouncy Castle setup for CMAC (OMAC) over AES: the constructor rejects specs that are not OMAC,
 * not CBC mode or not AES, and the two factory methods then build the engine and the key.
 */
package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.util.CryptexB64;

/**
 * org.bouncycastle.crypto.Mac configuration for CMac (OMAC).
 */
public class CMacConfiguration implements BCMacConfiguration{

    private MacSpec macSpec;

    public CMacConfiguration(MacSpec spec) throws MacException{
        this.macSpec = spec;

        if(spec.getMacType() != MacType.OMAC){
            throw new MacException(String.format("Invlaid MAC type: %s. Expected: %s", spec.getMacType(), MacType.OMAC));
        }

        CipherSpec cipherSpec = macSpec.getCipherSpec();
        if(cipherSpec.getMode() != CipherSpec.CipherMode.CBC){
            throw new MacException(String.format("Invalid cipher mode: %s. OMAC accepts only cipher mode CBC", cipherSpec.getMode()) );
        }

        if(cipherSpec.getAlg() != CipherSpec.Algorithm.AES){
            throw new MacException(String.format("Unsupported algorithm: %s. Only AES-flavored OMAC is supported", cipherSpec.getAlg()));
        }

    }

    /**
     * Builds a new engine on each call; the tag length in bits is set to the cipher's block size,
     * so the MAC is one full block (16 bytes for AES).
     */
    public org.bouncycastle.crypto.Mac getMacInstance() {
        return new org.bouncycastle.crypto.macs.CMac( new org.bouncycastle.crypto.engines.AESEngine(), macSpec.getCipherSpec().getBlockSizeInBit());
    }


    /**
     * The base64 key value is decoded to raw bytes; AESEngine picks AES-128, -192 or -256 from
     * that length.
     */
    public org.bouncycastle.crypto.CipherParameters getCipherParameters(KeyDefinition info) {
        return new org.bouncycastle.crypto.params.KeyParameter(CryptexB64.decodeToByteArray(info.getKeyValue()));
    }


    public MacSpec getMacSpec() {
        return this.macSpec;
    }
}
