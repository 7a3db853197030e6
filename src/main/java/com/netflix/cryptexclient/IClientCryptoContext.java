/*
 * Byte-array contract for encrypting, decrypting, computing and verifying MACs, and wrapping or
 * unwrapping keys under a KeyWrapStrategy, each declaring CryptexClientException. It also exposes
 * its cipher and MAC specs and a ticket byte array that can be read and replaced.
 */
package com.netflix.cryptexclient;

import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.MacSpec;

/**
 * The Cryptex Client Crypto Context interface. This interface is used explicitly for cryptex ticketing service.
 *
 */
public interface IClientCryptoContext {
	byte[] decrypt( byte[] encrypted ) throws CryptexClientException;
	byte[] encrypt( byte[] source ) throws CryptexClientException;
	byte[] getMac( byte[] source ) throws CryptexClientException;
	boolean verify( byte[] source, byte[] mac ) throws CryptexClientException;
	byte[] wrap( byte[] key, KeyWrapStrategy strategy ) throws CryptexClientException;
	byte[] unwrap( byte[] wrappedKey, KeyWrapStrategy strategy ) throws CryptexClientException;
	CipherSpec getCipherSpec();
	MacSpec getMacSpec();
	byte[] getCacheableTicket();
	boolean setCacheableTicket(byte[] aTicket);
}
