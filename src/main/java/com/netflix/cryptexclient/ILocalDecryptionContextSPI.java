/*
 * Provider contract for decrypting bytes with a key and a cipher spec named by plain strings.
 */
package com.netflix.cryptexclient;

import java.io.UnsupportedEncodingException;

public interface ILocalDecryptionContextSPI {

	public byte[] decrypt( byte[] encrypted, String keyName,
							String cipherSpecString )
		throws InsufficientPrivilegeException,
				InvalidCipherTextException,
				UnsupportedEncodingException;
}
