package com.netflix.cryptexclient.util;

import org.apache.commons.lang.StringUtils;

/**
 * This class serves as a simple holder object for a name and access/secret keys to authenticate a user s(or a role for that matter) AWS access.
 * Names are optional.
 */
public class AWSKeyPair {

	private String name;

	private String accessKey;

	private String secretKey;

	public AWSKeyPair() {
	}

	public AWSKeyPair(String name, String accessKey, String secretKey) {
		this(accessKey, secretKey);
		this.name = name;
	}

	public AWSKeyPair(String accessKey, String secretKey) {
		if (StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(secretKey)) {
			throw new IllegalArgumentException("AccessKey and SecretKey can't be empty or null");
		} else {
			this.accessKey = accessKey;
			this.secretKey = secretKey;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * We don't consider the name when doing the comparison since it could be null. We assume that the access key and the secret will uniquely
	 * identify the user.
	 * @param other
	 * @return 'true' if the argument is also a <code>AWSKeyPair</code> w/ the same access key and secret.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof AWSKeyPair))
			return false;

		AWSKeyPair otherKey = (AWSKeyPair) other;

		if (!StringUtils.equals(this.getAccessKey(), otherKey.getAccessKey())) {
			return false;
		}

		if (!StringUtils.equals(this.getSecretKey(), otherKey.getSecretKey())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 13;
		if (this.getAccessKey() != null) {
			hash += this.getAccessKey().hashCode();
		}
		if (this.getSecretKey() != null) {
			hash += this.getSecretKey().hashCode();
		}
		return hash;
	}
}
