package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.core.KeyDefinition;

/**
 * MAC abstraction providing similar API as javax.crypto.Mac.
 *
 * It may be implemented by wrapping third party MAC libraries and API when it is not provided by
 * Java. Notice this is different from IMacContext which is more high level.
 */
public interface IMac {

    /**
     * Must be called before update() or doFinal(). The key comes from the KeyDefinition.
     */
    void init(KeyDefinition keyInfo) throws MacException;

    void update(byte[] buffer);

    /**
     * All the input bytes are presented via update() calls; result is not available until doFinal()
     * is invoked. You can also invoke doFinal(buffer) API as shortcut to invoke update(buffer) plus
     * doFinal().
     *
     * @see #update(byte[])
     */
    byte[] doFinal();

    void update(byte[] buffer, int offset, int length);

    /**
     * Discards buffered input; the key set by init() is kept.
     */
    void reset();

    /**
     * Equivalent to update(data) followed by doFinal().
     */
    byte[] doFinal(byte[] data);

    /**
     * the maclength in bytes.
     */
    int getMacLength();

    /**
     * The standard algorithm name.
     */
    String getAlgorithm();
}
