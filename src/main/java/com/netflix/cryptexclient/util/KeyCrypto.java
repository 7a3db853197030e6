/*
 * Encrypts and decrypts key records with a single AES key that is read from configuration when the
 * class loads. Each create method joins key-set name, id, version, Base64 key material,
 * sensitivity and type id with commas, optionally adds a trailing name, and passes the record to
 * performEncryption. That method encrypts the UTF-8 bytes with the AES_256_ECB_PKCS5 spec and
 * returns printable Base64, and performDecryption reverses it. If loading the key fails, class
 * initialisation fails and the class cannot be used.
 */
package com.netflix.cryptexclient.util;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.core.CryptographyServiceImpl;
import com.netflix.cryptexclient.core.ICryptographyService;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jettison.json.JSONException;

public class KeyCrypto {
	private static final String AES_AWS_KEY_ENCRYPTION_KEY_NAME = "netflix.cryptexclient.encryption.key";
	private static final CipherSpec KEY_ENCRYPTION_TRANSFORMATION = CipherSpec.AES_256_ECB_PKCS5;
	private static final String APPLICATION_KEY_PROPERTY_NAME_PREFIX = "netflix.cryptexclient.application.key";
	/**
	 * Set once by the static block below and shared by every encrypt and decrypt call.
	 */
	private static SecretKeySpec secretKeySpec;
	private static ICryptographyService cryptoService = CryptographyServiceImpl.getInstance();
	private static final int RSAKEYSIZE = 2048;
	
	static {
		byte[] encryptionKey = null;
		try {
			// Any exception from reading or decoding the property is rethrown as
			// IllegalStateException, which fails class initialisation.
			encryptionKey = CryptexB64.decodeToByteArray(NetflixConfiguration.getInstance().getString(AES_AWS_KEY_ENCRYPTION_KEY_NAME));
		} catch (Exception e) {
			throw new IllegalStateException("Failed to retrieve the encryption key " + AES_AWS_KEY_ENCRYPTION_KEY_NAME, e);
		}
		// A null array from decoding is treated as an invalid key and is never passed to
		// SecretKeySpec.
		if (encryptionKey == null) {
			throw new IllegalStateException("Invalid B64 encoded key: '" + AES_AWS_KEY_ENCRYPTION_KEY_NAME + "'");
		}
		secretKeySpec = new SecretKeySpec(encryptionKey, "AES");
	}
	
	public static void displayKeys(String fileName) throws IOException {
		System.out.println("Reading file: " + fileName);
		
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(fileName);
		try {
			props.load(fis);
		} finally {
			fis.close();
		}
		
		System.out.println("================ encryption keys ====================");
		// Only entries whose property name starts with the application-key prefix are decrypted,
		// and any such value that fails to decrypt stops the listing with an
		// IllegalStateException.
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String key = (String) entry.getKey();
			if (key.startsWith(APPLICATION_KEY_PROPERTY_NAME_PREFIX)) {
				System.out.println(key + "=" + performDecryption((String)entry.getValue()));
			}
		}
	}
	
	public static String createHighApplicationKeyStub(String keySetName, int keyId, int keyVersion, int keySensitivityLevel, KeyType keyType, String hsmKeyName) throws Exception {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(keySetName).append(",").append(keyId).append(",");
		// The key-material field is left empty, so the other fields keep their positions, and the
		// HSM key name is appended as a seventh field.
		builder.append(keyVersion).append(",").append("").append(",");
		builder.append(keySensitivityLevel).append(',').append(keyType.getId());
		builder.append(",").append(hsmKeyName);
		
		System.out.println("before encryption: " + builder.toString());
		
		return performEncryption(builder.toString());
		
	}
	
	public static String createApplicationKey(String keyName, int keyId, int keyVersion, int keySensitivityLevel, KeyType keyType) throws Exception {
			
		// New key material is generated on every call, so two calls with the same arguments
		// produce different records.
		String secretKeyInB64 = SecretKeyGenerator.generateSecretKeyInB64();
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(keyName).append(",").append(keyId).append(",");
		builder.append(keyVersion).append(",").append(secretKeyInB64).append(",");
		builder.append(keySensitivityLevel).append(',').append(keyType.getId());
		
		return performEncryption(builder.toString());
	}
	
	public static String createRSAAkey(String keySetName, int keyID, int keyVersion, KeySensitivity ks, KeyType keyType) throws JSONException {
		// Generates a new 2048-bit key pair and delegates with no trailing name field.
		String keyInB64 = SecretKeyGeneratorRSA.generateNewRSAKeyPair(RSAKEYSIZE).serializeToBase64String();
		return createRSAAkey(keyInB64, keySetName, keyID, keyVersion, ks, keyType, null);
	}
	
	public static String createRSAAkey(String b64EncodedValue, String keySetName, int keyID, int keyVersion, KeySensitivity ks, KeyType keyType, String keyName) {
		StringBuilder builder = new StringBuilder();
		builder.append(keySetName).append(",").append(keyID).append(",");
		builder.append(keyVersion).append(",").append(b64EncodedValue).append(",");
		builder.append(ks.getValue()).append(",").append(keyType.getId());
		// Without a name the record has six fields, and with one it has seven.
		if (keyName != null)
			builder.append(",").append(keyName);
		return performEncryption(builder.toString());
	}
	
	public static String performEncryption(String text) {

		byte[] cipherBytes = cryptoService.encrypt(KEY_ENCRYPTION_TRANSFORMATION, secretKeySpec, text.getBytes(Charset.forName("UTF-8")));
		// Spaces, line breaks and any other characters outside printable ASCII are removed from
		// the encoded text before it is returned.
		return stripUnprint(CryptexB64.encode(cipherBytes));
	}
	
	public static String performDecryption(String cipherText) {
		try {
			// A null array from decoding is reported as invalid Base64, and that and every other
			// failure end as IllegalStateException with the cipher text in the message.
			byte[] cipherBytes = CryptexB64.decodeToByteArray(cipherText);
			if (cipherBytes != null) {
				byte[] plainBytes = cryptoService.decrypt(KEY_ENCRYPTION_TRANSFORMATION, secretKeySpec, cipherBytes);
				return new String(plainBytes, "UTF-8");
			} else {
				throw new IllegalStateException("Invalid B64 encoded value '" + cipherText + "'");
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to decrypt cipher text: '" + cipherText + "'", e);
		}
	}
	
	// keeps only visible ASCII characters (drops spaces, line breaks and control chars)
	private static String stripUnprint(String before) {
		StringBuffer sb = new StringBuffer();
		int len = before.length();
		for (int i=0; i < len; i++) {
			char c = before.charAt(i);
			// For example, "ab c" followed by a line break becomes "abc".
			if (c > 32 && c < 127) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
