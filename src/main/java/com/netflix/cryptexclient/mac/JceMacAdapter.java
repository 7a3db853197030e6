package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.UnsupportedKeySetException;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * IMac adapter over javax.crypto.Mac.
 */
@SuppressWarnings("all")
public class JceMacAdapter implements IMac {

    private static final ILog logger = LogManager.getLogger(JceMacAdapter.class);

    private javax.crypto.Mac mac;

    public JceMacAdapter(MacSpec macSpec) throws MacException {
        try {
            // Resolved by algorithm name from the spec through the installed JCE providers.
            // NoSuchAlgorithmException becomes MacException.
            this.mac = javax.crypto.Mac.getInstance(macSpec.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new MacException("Failed to creae local HMAC context. Can't find provider that supports algorithm " + macSpec.getAlgorithm(), e);
        }
    }


    /**
     * finish this computatoin  and return the bytes.
     */
    public byte[] doFinal() {
        // The JCE Mac throws IllegalStateException if init() was not called. After returning it
        // resets with the same key, so it can be reused.
        return this.mac.doFinal();
    }


    /**
     * This entry point should always be used in conjunction with doFinal().
     * <p>
     * if an exception is through during update() and the current thread is going to
     * be reused later to invoke this method again, then reset() should be invoked first.
     */
    public void update(byte[] buffer) {
        this.mac.update(buffer);
    }


    public void update(byte[] buffer, int offset, int length) {
        this.mac.update(buffer, offset, length);
    }


    public void init(KeyDefinition keyInfo) throws UnsupportedKeySetException {

        try {
            // Only InvalidKeyException is translated, logged and rethrown as
            // UnsupportedKeySetException. The key spec must suit the MacSpec algorithm.
            this.mac.init(keyInfo.getSecretKeySpec());
        } catch (InvalidKeyException e) {
            String msg = String.format("The key spec of the key definition %s is not supported by MAC. Reason: %s", keyInfo, e.getMessage());
            logger.error(msg);
            throw new UnsupportedKeySetException(msg, e);
        }
    }


    public void reset() {
        this.mac.reset();
    }

    public byte[] doFinal(byte[] data) {
        // Same as update(data) then doFinal(). The Mac is left reset and keeps its key.
        return this.mac.doFinal(data);
    }


    /**
     * the macLength in bytes.
     */
    public int getMacLength() {
        return this.mac.getMacLength();
    }


    /**
     * The standard algorithm name.
     *
     * @return algorithm name.
     */
    public String getAlgorithm() {
        return this.mac.getAlgorithm();
    }
}
