/*
 * Supplies a CryptexRestClientAdapter with SSL material read from a bucket through an
 * ISimpleBucketHandler: a keystore and its password found by the application name, and a
 * truststore and its password found by the fixed cryptexclient label. The constructor lists the
 * bucket once per item and fails fast if any lookup does not match exactly one object. Each getter
 * later lists the bucket again and reads the first match. postConfigureCryptexRestClientAdapter
 * then passes all four values to the adapter's runtime SSL context factory.
 */
package com.netflix.cryptexclient.remote.configurator;

import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.remote.configurator.s3.ISimpleBucketHandler;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;

import java.io.IOException;
import java.util.List;

public class AmazonS3PostConfigurator implements CryptexRestClientAdapterPostConfigurator {
	/**
	 * Matching is by how a key ends, and the password suffixes extend the store suffixes: a key
	 * ending in .keystore.pw does not end in .keystore, so it is never counted as a keystore
	 * candidate.
	 */
	public static final String KEYSTORE_SUFFIX = ".keystore";
	public static final String KEYSTORE_PW_SUFFIX = KEYSTORE_SUFFIX + ".pw";
	public static final String TRUSTSTORE_SUFFIX = ".truststore";
	public static final String TRUSTSTORE_PW_SUFFIX = TRUSTSTORE_SUFFIX + ".pw";

	/**
	 * Used as the contains filter for truststore lookups in place of the application name, so
	 * truststore lookups do not depend on appName.
	 */
	public static final String CRYPTEX_CLIENT_TRUSTSTORE_LABEL = "cryptexclient";

	private final ISimpleBucketHandler bucketHandler;
	private final String appName;
	private final String bucketName;
	private final String prefix;

	public AmazonS3PostConfigurator(ISimpleBucketHandler bucket, String appName, String bucketName, String prefix) {
		this.bucketHandler = bucket;
		this.appName = appName;
		this.bucketName = bucketName;
		this.prefix = prefix;
		// Keystore, keystore password, truststore and truststore password must each match exactly one object
		List<String> keystoreCandidates = bucketHandler.getObjectNames(this.bucketName, this.prefix, this.appName,
				KEYSTORE_SUFFIX);
		if (keystoreCandidates.size() != 1) {
			throw new IllegalStateException(
					"Disallowed number of keys with suffix (" + keystoreCandidates.size() + ") : " + KEYSTORE_SUFFIX);
		}
		List<String> keystorePwCandidates = bucketHandler.getObjectNames(this.bucketName, this.prefix, this.appName,
				KEYSTORE_PW_SUFFIX);
		if (keystorePwCandidates.size() != 1) {
			throw new IllegalStateException(
					"Disallowed number of keys with suffix (" + keystorePwCandidates.size() + ") : " + KEYSTORE_PW_SUFFIX);
		}
		// For example, with prefix certs/ the key certs/cryptexclient.truststore passes this
		// check, while certs/cryptexclient.truststore.pw is left to the next lookup.
		List<String> truststoreCandidates = bucketHandler.getObjectNames(this.bucketName, this.prefix,
				CRYPTEX_CLIENT_TRUSTSTORE_LABEL, TRUSTSTORE_SUFFIX);
		if (truststoreCandidates.size() != 1) {
			throw new IllegalStateException("Disallowed number of keys with suffix (" + truststoreCandidates.size() + ") : "
					+ TRUSTSTORE_SUFFIX);
		}
		List<String> truststorePwCandidates = bucketHandler.getObjectNames(this.bucketName, this.prefix,
				CRYPTEX_CLIENT_TRUSTSTORE_LABEL, TRUSTSTORE_PW_SUFFIX);
		if (truststorePwCandidates.size() != 1) {
			throw new IllegalStateException(
					"Disallowed number of keys with suffix (" + truststorePwCandidates.size() + ") : " + TRUSTSTORE_PW_SUFFIX);
		}
	}

	byte[] getKeystoreBytes() throws IOException {
		return bucketHandler.getData(bucketName,
				bucketHandler.getObjectNames(bucketName, prefix, appName, KEYSTORE_SUFFIX).get(0));
	}

	/**
	 * The stored object is decoded as UTF-8 text and returned whole as the password.
	 */
	public String getKeystorePw() throws IOException {
		return new String(
				bucketHandler.getData(bucketName, bucketHandler.getObjectNames(bucketName, prefix, appName, KEYSTORE_PW_SUFFIX)
						.get(0)), "UTF-8");
	}

	public byte[] getTruststoreBytes() throws IOException {
		return bucketHandler.getData(bucketName,
				bucketHandler.getObjectNames(bucketName, prefix, CRYPTEX_CLIENT_TRUSTSTORE_LABEL, TRUSTSTORE_SUFFIX).get(0));
	}

	public String getTruststorePw() throws IOException {
		return new String(
				bucketHandler.getData(bucketName, bucketHandler.getObjectNames(bucketName, prefix, CRYPTEX_CLIENT_TRUSTSTORE_LABEL,
						TRUSTSTORE_PW_SUFFIX).get(0)), "UTF-8");
	}

	@Override
	public void postConfigureCryptexRestClientAdapter(CryptexRestClientAdapter adapter) {
		try {
			adapter.setRuntimeSSLContextFactory(getKeystoreBytes(), getKeystorePw(), getTruststoreBytes(), getTruststorePw());
		} catch (IOException e) {
			throw new GeneralCryptexException(e);
		}
	}
}
