/*
 * Enum of MAC key sets, each reporting its key name and the MAC_KEY key type through IKeySet.
 */
package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.IKeySet;
import com.netflix.cryptexclient.core.KeyType;

/**
 * Enumeration of MAC keysets, i.e. keys used for the purpose of {@link MacType}.
 *
 */
public enum MacKeySet implements IKeySet {
    
    CUSTOMER_SEC_IDENTITY_MAC_KEY,
    CUSTOMER_IDENTITY_MAC_KEY,
    ECWEB_REDIRECT_URL_MAC_KEY,
    SUBSCRIBER_EMAIL_DATA_REQUEST_MAC_KEY,
    SUBSCRIBER_EMAIL_MAC_KEY,
    SUBSCRIBER_PWD_MAC_KEY,
    CRYPTEX_TOKEN_MAC_KEY,
    SIGNUP_MAC_KEY, 
    IDENTITY_PARTNER_MAP_MAC_KEY,
    ACCOUNT_SERVICE_MAC_KEY,
    IDENTITY_FACEBOOK_CLIPS_PWD_MAC_KEY,
    MSL_TOKEN_MAC_KEY,
    MEMBERSHIP_CLIENT_MAC_KEY,
    SUBSCRIBER_PWD_FP2_MAC_KEY,
    ACCOUNTEVENT_DATA_MAC_KEY,
    MSL_PLAYBACK_SERVICE_TOKENS_MAC_KEY;

    /**
     * Static and shared by all constants; getLocalKeyType returns this same value.
     */
    public static KeyType getType() {
        return KeyType.MAC_KEY;
    }

    private final String keyName;
    
    /**
     * Lets a constant carry a key name different from its identifier; none of the listed constants
     * uses it.
     */
    MacKeySet(String keyName) {
        this.keyName = keyName;
    }
    
    /**
     * Every listed constant takes this path, so SIGNUP_MAC_KEY has key name "SIGNUP_MAC_KEY".
     */
    MacKeySet() {
        this.keyName = this.name();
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
