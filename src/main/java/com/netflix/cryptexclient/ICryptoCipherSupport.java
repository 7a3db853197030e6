package com.netflix.cryptexclient;

public interface ICryptoCipherSupport {

	/**
	 * Number of leading token characters that carry the version. For example, a token starting
	 * "T0" has version "T0".
	 */
	public static final int TOKEN_VERSION_LENGTH = 2;

	/**
	 * Decrypts the local or remote encrypted data to the
	 * original plain text.
	 *
	 * @param encrypted The encrypted data to be decrypted.
	 * @return A clear text.
	 */
	public String decrypt( String encrypted );

}
