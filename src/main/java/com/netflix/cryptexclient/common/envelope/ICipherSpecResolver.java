package com.netflix.cryptexclient.common.envelope;

import com.netflix.cryptexclient.CipherSpec;

/**
 * Interface used by IPayloadStrategy implementations to get cipherspec. 
 *
 */

public interface ICipherSpecResolver {
	/**
	 * CipherSpecManager's implementation returns null for an id it doesn't know, so callers must
	 * check.
	 */
	CipherSpec getCipherSpec(int id);	
}
