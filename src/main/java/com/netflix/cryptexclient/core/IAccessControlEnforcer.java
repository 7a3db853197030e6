package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.CipherSpec;

/**
 * Gates which cipher specs may be used and reports whether the environment counts as production.
 */
public interface IAccessControlEnforcer {
    /**
     * Verifies whether the provided {@link CipherSpec} is allowed in the current environment.
     *
     * @param cipherSpec
     *            the cipher spec that is about to be used to encrypt or decrypt data.
     */
    public void verifyCipherSpecWithEnvironment(CipherSpec cipherSpec);

    /**
     * Indicates whether Cryptex is operating in production mode.
     */
    public boolean isRunningInProductionMode();
}
