/*
 * Enumerates the names of asymmetric key pairs, all of one key type. Every constant is declared
 * without arguments, so each one's key name is exactly its constant name. Both the static getType
 * and the instance getLocalKeyType report ASYMMETRIC_KEY_PAIR.
 */
package com.netflix.cryptexclient.asymmetric;

import com.netflix.cryptexclient.IKeySet;
import com.netflix.cryptexclient.core.KeyType;

public enum AsymmetricKeySet implements IKeySet  {
	CRYPTEX_TEST_KEY_L,
	CRYPTEX_TEST_KEY_M,
	CRYPTEX_TEST_KEY_H,
	PPD_CA2009,
	ITUNES_SUBSCRIPTION_REQUEST_KEY,
	MEMBERSHIP_CANCELLATION_REQUEST_KEY,
	NRD_PORTAL_SIGNING_KEY,
	SAMSUNG_BILLING_API_SIGNING_KEY,
	ECMETADATA_SIGNING_KEY,
	SIGNUP_TRACKING_SIGNING_KEY,
	ACCOUNT_SIGNUP_TRACKING_KEY,
	BILLING_EVENT_SIGNING_KEY,
	MSL_TRUSTED_NETWORK_SERVER_KEY,
	FAIRPLAY_APP_DEV_KEY,
	CUSTOMER_PARAMS_SIGNING_KEY,
	FAIRPLAY_APP_KEY_V1
	; 

	private final String keyName;
	
	public static KeyType getType() {
		return KeyType.ASYMMETRIC_KEY_PAIR;
	}
	
	private AsymmetricKeySet(String keyName) {
		this.keyName = keyName;
	}
	
	/**
	 * Every constant above goes through this constructor, so getKeyName on FAIRPLAY_APP_KEY_V1
	 * returns "FAIRPLAY_APP_KEY_V1".
	 */
	private AsymmetricKeySet() {
		this.keyName = name();
	}
	
	@Override
	public String getKeyName() {
		return keyName;
	}

	@Override
	public KeyType getLocalKeyType() {
		return getType();
	}
	
}
