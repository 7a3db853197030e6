/*
 * Defines the error categories held by CryptexClientException, each pairing a fixed numeric code
 * with a readable description, both read back through getCode and getDescription.
 */
package com.netflix.cryptexclient;

/**
 * Enumeration of all error types used by the uber class CryptexClientException.
 */
public enum CryptexClientErrorType {
	/** Digest error code */
	DIGEST_ERROR(1, "Failed to create the digest of a message"),
	DECRYPTION_ERROR(2, "Decryption failed"),
	CIPHER_ENVELOPE_ERROR(3, "Cipher envelope is invalid"),
	ENCRYPTION_ERROR(4, "Encryption failed"),
	MAC_ERROR(5, "Creating MAC failed"),
	UNSUPPORTED_CIPHER_ENVELOPE_VERSION(6, "Encryption envelope version is not supported"),
	CIPHER_ENVELOPE_ENCODING_ERROR(7, "Failed to encode cipher data into an envelope"),
	KEY_DERIVATION_ERROR(8, "Failed to derive keys"),
	MAC_KEY_DECRYPTION_ERROR(9, "Failed to decrypt an encrypted pre-shared MAC key"),
	ENCRYPTION_KEY_DECRYPTION_ERROR(10, "Failed to decrypt an encrypted pre-shared encryption key"),
	CREDENTIAL_ERROR(11, "Failed to get user credentials"),
	WRAP_ERROR(12, "Error performing key wrap or unwrap");
	
	/**
	 * The listed constants use codes 1 to 12 with no gaps or repeats; nothing here checks
	 * uniqueness, so a new constant must pick an unused number.
	 */
	private final int code;
	private final String description;
	
	/**
	 * Code and description are fixed per constant when the enum class loads.
	 */
	private CryptexClientErrorType(int code, String description) {
		this.code = code;
		this.description = description;
	}
	
	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

}
