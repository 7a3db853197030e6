package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.core.KeyDefinition;

/**
 * Wraps one stateful BouncyCastle Mac, so an instance is not for concurrent use.
 */
public class BCMacAdapter implements IMac{

    private BCMacConfiguration config;
    private org.bouncycastle.crypto.Mac mac;

    public BCMacAdapter(BCMacConfiguration config) throws MacException {
        this.config = config;
        this.mac = config.getMacInstance();
    }


    /**
     * finish this computatoin  and return the bytes.
     */
    public byte[] doFinal() {
        // The buffer is sized to the MAC size. BouncyCastle writes the tag and resets the Mac,
        // keeping its key for reuse.
        byte[] result = new byte[getMacLength()];
        mac.doFinal(result, 0);
        return result;
    }

    public byte[] doFinal(byte[] data) {
        update(data);
        return doFinal();
    }

    /**
     * The standard algorithm name.
     *
     * @return algorithm name.
     */
    public String getAlgorithm() {
        return mac.getAlgorithmName();
    }


    /**
     * the macLength in bytes.
     */
    public int getMacLength() {
        return mac.getMacSize();
    }


    public void init(KeyDefinition keyInfo) throws MacException {
        // Key decoding is left to the configuration, which must match the Mac it produced.
        mac.init(config.getCipherParameters(keyInfo));
    }


    public void reset() {
        this.mac.reset();
    }

    public void update(byte[] buffer) {
        // A null buffer throws NullPointerException.
        update(buffer, 0, buffer.length);
    }


    /**
     * This entry point should always be used in conjunction with doFinal().
     * <p>
     * if an exception is through during update() and the current thread is going to
     * be reused later to invoke this method again, then reset() should be invoked first.
     */
    public void update(byte[] buffer, int offset, int length) {
        mac.update(buffer, offset, length);
    }


}
