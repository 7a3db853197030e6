/*
 * Supplies a Bouncy Castle Mac engine and its key parameters for one MacSpec, as used by
 * BCMacAdapter.
 */
package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.core.KeyDefinition;

public interface BCMacConfiguration {
    org.bouncycastle.crypto.Mac getMacInstance() throws MacException;

    org.bouncycastle.crypto.CipherParameters getCipherParameters(KeyDefinition info) throws MacException;

    MacSpec getMacSpec();
}
