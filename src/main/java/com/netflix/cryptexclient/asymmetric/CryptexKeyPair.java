package com.netflix.cryptexclient.asymmetric;

import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.crypto.common.Util;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class encapsulates any asymmetric key pair. Its serialized form is
 * base 64 encoded JSON holding the base 64 encoded public and private keys.
 * 
 */
public class CryptexKeyPair {

	/**
	 * These three names are the JSON keys of the serialized form, so changing one breaks reading
	 * pairs serialized earlier.
	 */
	private static final String PRIVATE_FIELD_NAME = "PRIVB64";
	private static final String PUBLIC_FIELD_NAME = "PUBB64";
	private static final String ALGORITHM_FIELD_NAME = "ALG";

	private static final ILog logger = LogManager.getLogger(CryptexKeyPair.class);

	private final PrivateKey privateKey;
	private final PublicKey publicKey;
	private final String algorithm;

	/**
	 * Construct a new CryptexKeyPair from the specified bytes
	 * 
	 * @param publicKeyBytes
	 *            the X509 encoded public key associated with the pair
	 * @param privateKeyBytes
	 *            the DER PKCS8 encoded private key associated with the key pair
	 * @param algorithm
	 *            - the name of the key algorithm associated with the key
	 *            pair
	 */
	public CryptexKeyPair(final byte[] publicKeyBytes, final byte[] privateKeyBytes, final String algorithm) {
		// The algorithm is checked first because one KeyFactory for it parses both keys; an
		// unknown name surfaces as CipherSpecException.
		if (algorithm == null) {
			throw new IllegalArgumentException("Null algorithm not allowed");
		}
		this.algorithm = algorithm;
		// A public key is always required, even when a private key is supplied.
		if (publicKeyBytes == null || publicKeyBytes.length == 0) {
			throw new IllegalArgumentException("Public Key cannot be null or 0 length");
		} else {
			KeyFactory keyFactory = null;
			try {
				keyFactory = KeyFactory.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				throw new CipherSpecException(String.format("Got no such algorithm exception trying to instantiate key factory: %s", e.toString()));
			}
			X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicKeyBytes);
			try {
				publicKey = keyFactory.generatePublic(publicSpec);
			} catch (InvalidKeySpecException e) {
				// Public key bytes are logged and reported in hex; only the private bytes are kept
				// out.
				logger.errorf("Provided public key bytes %s do not conform to X509EncodedKeySpec", new Object[]{Util.toHexString(publicKeyBytes)});
				throw new IllegalArgumentException(String.format("Provided public key bytes %s do not conform to X509EncodedKeySpec", Util.toHexString(publicKeyBytes)), e);
			}
			// Null or empty private bytes give a public-only pair whose private key is null.
			if (privateKeyBytes == null || privateKeyBytes.length == 0) {
				privateKey = null;
			} else {
				PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(privateKeyBytes);
				try {
					privateKey = keyFactory.generatePrivate(privateSpec);
				} catch (InvalidKeySpecException e) {
					// the private key bytes themselves are kept out of logs and messages
					logger.errorf("Provided private key bytes (%s bytes) do not conform to PKCS8EncodedKEySpec", new Object[]{privateKeyBytes.length});
					throw new IllegalArgumentException(String.format("Provided private key bytes (%s bytes) do not conform to PKCS8EncodedKEySpec", privateKeyBytes.length), e);
				}
			}
		}
	}

	/**
	 * Same as serializeToBase64String except only the public key is present.
	 * 
	 * @return the serialized public key
	 */
	public String serializeToBase64StringPublicOnly() {
		// Rebuilds a pair with no private key, so PRIVB64 is written as an empty string and the
		// public key is parsed again with the same algorithm.
		return new CryptexKeyPair(publicKey.getEncoded(), null, algorithm).serializeToBase64String();
	}

	/**
	 * Returns a base 64 encoded representation of this object
	 * 
	 * @return the serialized keypair
	 */
	public String serializeToBase64String() {
		return CryptexB64.encode(toJSON().getBytes());
	}

	/**
	 * Instantiate a CryptexKeyPair from the specified KeyDef
	 * 
	 * @param def
	 *            - the key definition
	 * 
	 * @return a key pair corresponding from specified key def value
	 */
	public static CryptexKeyPair fromKeyDefinition(KeyDefinition def) {
		// The definition's key value must hold the base 64 JSON form that serializeToBase64String
		// produces.
		return fromSerializedBase64(def.getKeyValue());
	}

	/**
	 * Instantiate a CryptexKeyPair from the specified base 64 string
	 * that contains the object encoded as JSON containing both the public and
	 * private keys.
	 * 
	 * @return a key pair corresponding from specified b64 serialization
	 */
	public static CryptexKeyPair fromSerializedBase64(final String b64) {
		return fromJSON(CryptexB64.decode(b64));
	}

	/**
	 * Instantiate a CryptexKeyPair from the specified json string. Json is in
	 * the form '{"ALG":<<algorithm>>, "PUBB64":<<base64encodedpublickey>>,
	 * "PRIVB64":<<base64encodedprivatekey>>}'
	 * 
	 * @param jsonString
	 *            - the json string of the keypair
	 * 
	 * @return a key pair corresponding from specified json
	 */
	public static CryptexKeyPair fromJSON(String jsonString) {
		try {
			// All three fields must be present, and a missing one raises JSONException. Invalid
			// key bytes raise IllegalArgumentException from the constructor, which is not caught
			// here.
			JSONObject jsonObj = new JSONObject(jsonString);
			String privString = jsonObj.getString(PRIVATE_FIELD_NAME);
			String pubString = jsonObj.getString(PUBLIC_FIELD_NAME);
			String alg = jsonObj.getString(ALGORITHM_FIELD_NAME);
			return new CryptexKeyPair(CryptexB64.decodeToByteArray(pubString), CryptexB64.decodeToByteArray(privString), alg);
		} catch (JSONException je) {
			// the JSON may hold a private key, so only its length is reported
			int length = jsonString == null ? 0 : jsonString.length();
			logger.errorf("Could not decode JSON of length %s", new Object[]{length});
			throw new GeneralCryptexException(String.format("Could not decode JSON of length %s", length), je);
		}
	}

	/**
	 * Serializes this object as JSON
	 * 
	 * @return the JSON representation of the key pair
	 */
	public String toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(ALGORITHM_FIELD_NAME, algorithm);
			// Both key fields are first written as empty strings so they are always present,
			// because fromJSON requires all three.
			jsonObj.put(PRIVATE_FIELD_NAME, "");
			jsonObj.put(PUBLIC_FIELD_NAME, "");
			if (privateKey != null) {
				jsonObj.put(PRIVATE_FIELD_NAME, CryptexB64.encode(privateKey.getEncoded()));
			}
			if (publicKey != null) {
				jsonObj.put(PUBLIC_FIELD_NAME, CryptexB64.encode(publicKey.getEncoded()));
			}
			return jsonObj.toString();
		} catch (JSONException je) {
			logger.errorf("Could not encode key pair with algorithm %s as JSON", new Object[]{algorithm});
			throw new GeneralCryptexException(String.format("Could not encode key pair with algorithm %s as JSON", algorithm), je);
		}

	}

	/**
	 * Returns true if the public/private keys contained in this object are the
	 * same as those contained in other.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Classes must match exactly, so a subclass instance is never equal to this class. Keys
		// are compared by encoded bytes, and the algorithm string is not compared.
		if (getClass() != other.getClass()) {
			return false;
		}
		CryptexKeyPair otherPair = (CryptexKeyPair) other;
		if (publicKey == null) {
			if (otherPair.publicKey != null) {
				return false;
			}
		} else if (otherPair.publicKey == null || !Arrays.equals(publicKey.getEncoded(), otherPair.publicKey.getEncoded())) {
			return false;
		}
		if (privateKey == null) {
			if (otherPair.privateKey != null) {
				return false;
			}
		} else if (otherPair.privateKey == null || !Arrays.equals(privateKey.getEncoded(), otherPair.privateKey.getEncoded())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same encoded bytes equals compares, so equal pairs hash alike. With both keys
		// null the result is 31 * (31 * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((privateKey == null) ? 0 : Arrays.hashCode(privateKey.getEncoded()));
		result = prime * result + ((publicKey == null) ? 0 : Arrays.hashCode(publicKey.getEncoded()));
		return result;
	}

	/**
	 * Returns the base 64 encoded public part of the keypair (taken directly
	 * from the contents of the key passed in) and whether a private part is present
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String priv = privateKey == null ? "NULL" : "PRESENT";
		String pub = publicKey == null ? "NULL" : CryptexB64.encode(publicKey.getEncoded());
		return sb.append("Private = ").append(priv).append("\n").append("Public = ").append(pub).append("\n").toString();
	}

	/**
	 * The requested private key. Null if none was provided.
	 * @return private key
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * The requested public key.
	 * @return public key
	 */
	public PublicKey getPublicKey() {
		return publicKey;
	}

}
