package com.netflix.cryptexclient;

import com.netflix.cryptexclient.core.KeyType;

//This enum represents the set of encryption keys known to the Local Cryptex client
public enum KeySet implements IKeySet {
    /**
     * The key name defaults to the constant's name(). Renaming a constant changes the key name it
     * stands for, unless a name is passed explicitly.
     */
    CRYPTEX_MASTER_KEY,
    CRYPTEX_DUAL_MASTER_KEY,

    WMDRM_CONTENT_KEY,
    PLAYREADY_CONTENT_KEY,
    NTBA_TICKET_GRANTING_KEY, // NTAuth negotiation token
    BIVL_TOKEN_KEY,
    NTBA_TICKET_KEY_KEY,
    LINK_CONTENT_KEY,
    CUSTOMER_IDENTITY_KEY,
    NCCP_LINK_REVOCATION_KEY,
    PLAYREADY_DRM_LICENSE_KEY,
    API_CUSTOMER_TOKEN_KEY, // APIService Customer Token (Auth Token)
    NCCP_DH_KEY,
    NCCP_SECURE_STORE_KEY,
    CUSTOMER_IDENTITY_REQUEST_KEY,
    CUSTOMER_IDENTITY_KEY_V2,
    CUSTOMER_IDENTITY_MASQUERADE_KEY,
    /**
     * The only constant whose key name differs from its constant name.
     */
    NCCP_NASTOKEN_KEY ("eds.link.prodnaskey.20100118"),
    CRYPTEX_KEY_KEY,
    WV_CHROME_CLIENT_KEY, // WidevineChromeClient
    EMAIL_ENC_KEY, // Subscriber Email External
    SUBSCRIBER_PII_DATA_KEY, // Used to encrypt internal and external customer personal data fields
    SUBSCRIBER_PWD_DATA_KEY, // Used to encrypt internal and external customer password data fields
    NCCP_3DS_NASTOKEN_KEY, // 3DS/SecurePayment functionality
    PWTOKEN_ENCRYPTION_KEY, // OTPServiceAccountLinking
    NCCP_SAML_ENVELOPE_KEY,
    BANORTE_SETTLEMENT_DATA_KEY,
    NCCP_CDNURL_TOKEN_KEY, // Validate URL use case
    CSE_OBIWAN_AUTH_TOKEN_KEY,
    SUBSCRIBER_EMAIL_DATA_KEY, // Encrypts externalEmail under Customer, passwordResetToken and clientIp under PasswordChangeRequest.
    BEACON_ENCRYPTION_KEY, // Used to encrypt Beacon payload when do not have any other encryption.
    CRYPTEX_TICKETING_KEY,
    LOW_SEC_TOKEN_KEY,
    CUSTOMER_TRANSCRIPT_KEY,
    CRYPTEX_TOKEN_KEY, // Cryptex token encryption/decryption for Security Library.
    CRYPTEX_TEST_ENC_KEY_L,
    SOCIAL_APP_ACCESS_TOKEN_KEY,
    SOCIAL_USER_TOKEN_KEY,
    ACCOUNT_REQUEST_KEY,
    ACCOUNT_CODES_KEY,
    CRYPTEX_TOKEN_USER_CREDENTIAL_KEY,
    STREAMING_RSS_FEED_TOKEN_KEY,
    NCCP_WIIU_NASTOKEN_KEY,
    MSL_TOKEN_ENCRYPTION_KEY,
    /**
     * Identifies Brazil DD that is not bound to a Customer Id
     */
    BRAZILDD_KEY,
    /**
     * Identifies Brazil DD that is bound to a Customer Id
     */
    BRAZILDDCPF_KEY,
    IDENTITY_DELETE_CUSTOMER_REQUEST_KEY,
    GENERICDRM_PROD_TEST_CONTENT_KEY, // Key used for production test by StreamingTest
    CV_PERSISTENCE_KEY, //Key used to encrypt sensitive data used for persistence in Catalog Versioning
    OCA_PLAYBACK_CORRELATION_ID_KEY,
    VERSIONING_TEST_KEY,
    SUBSCRIBER_PWD_FP2_ENC_KEY,// Second encryption key for Crypto transformation.
    DSE_TERADATA_PW_KEY, // Key for Teradata username & password
    WIDEVINECEF_PREPROVISIONING_KEY,
    MSL_PLAYBACK_SERVICE_TOKENS_KEY, // Software Widevine MSL.
    FAIRPLAY_ASK_KEY_V1,
    DENOMINATRIX_CREDENTIAL_KEY, // Key for Denominatrix user credentials
    SWIFFER_ENCRYPTION_KEY,
    CASS_BACKUP_KEY,
    WMDRM_PROD_TEST_CONTENT_KEY, // Key used for PROD test by StreamingTesterClient
    MASQUERADE_SEC_ACCESS_KEY,
    PAYMENTS_CACHING_KEY,
    MSL_TOKEN_WRAPPING_KEY,
    /**
     * The lone semicolon lets new constants be appended without editing the terminator.
     */
    ;

    /**
     * Every KeySet constant is an encryption key. getLocalKeyType returns this value for all of
     * them.
     */
    public static KeyType getType() {
        return KeyType.ENCRYPTION_KEY;
    }

    private final String keyName;

    KeySet(String aKeyName) { this.keyName = aKeyName; }
    /**
     * For example, CASS_BACKUP_KEY gets the key name "CASS_BACKUP_KEY".
     */
    KeySet() { this.keyName = this.name(); }

    public String getKeyName() { return this.keyName; }
    public KeyType getLocalKeyType() { return KeySet.getType(); }

 }
