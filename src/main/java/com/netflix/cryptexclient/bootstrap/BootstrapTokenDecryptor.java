/*
 * Contract for turning a serialized bootstrap token's bytes into its decrypted payload.
 */
package com.netflix.cryptexclient.bootstrap;

import com.netflix.cryptexclient.bootstrap.data.BootstrapTokenPayload;

public interface BootstrapTokenDecryptor {
	public BootstrapTokenPayload decrypt(byte[] token);
}
