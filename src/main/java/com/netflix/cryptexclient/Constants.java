package com.netflix.cryptexclient;

/**
 * Property names and other internal static values needed by Cryptex client.
 */
public interface Constants {
	/**
	 * This property indicates whether the crypto back end to be used.
	 * If it is false, all calls use ingrian crypto
	 * If it is true, the file mapping will tell whether to use pgo or not based on the key name
	 */
	public static final String USE_PGO_ATTR = "com.netflix.cryptexclient.clientcrypto.usePgo";
	
	/** Default HTTP parameter names used by Ingrian cryptex server */
	public static final String HTTP_PARAM_INGRIAN_PASSWORD = "ingrianPassword";
	public static final String HTTP_PARAM_INGRIAN_USER = "ingrianUser";
	
	/** Ingrian Proxy session DEFAULT expiration value in seconds **/
	public static final String PROXY_NAE_SESSION_EXPIRATION_PROP = "com.netflix.cryptexservice.proxy.naeSession.expiration.seconds";
	
	public static final int DEFAULT_PROXY_NAE_SESSION_EXPIRATION_IN_SECONDS = 30 * 24 * 60 * 60; //30days in seconds.
	
	public static final String CRYPTEX_PROXY_URL_PROP_NAME = "netflix.cryptexservice.proxy.url";
	
	
	/** Netflix-wide Properties */
	public static final String CRYPTEX_SERVICE_BASE_URL_PROP = "netflix.cryptexclient.cryptexservice.url";
	public static final String CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL_PROP = "netflix.cryptexclient.cryptexservice.url.bootstrap";
	public static final String CRYPTEX_BOOTSTRAP_SERVICE_DC_BASE_URL_PROP = CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL_PROP + ".dc";
	public static final String CRYPTEX_BOOTSTRAP_SERVICE_TEST_BASE_URL_PROP = CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL_PROP + ".test";
	public static final String CRYPTEX_BOOTSTRAP_SERVICE_PROD_BASE_URL_PROP = CRYPTEX_BOOTSTRAP_SERVICE_BASE_URL_PROP + ".prod";
	public static final String CRYPTEX_BOOTSTRAP_SERVICE_DEFAULT_TS_NAME = "PLATFORM";
	public static final String DEFAULT_REST_CLIENT_REG_NAME = "cryptexclient";
	
	/**
	 * the name of the {@code IRestClient} for Ingrian proxy. 
	 * It is
	 * $(vipAddress)($(ipAddresses))($(port))
	 */
	public static final String CRYPTEXCLIENT_INGRIAN_PROXY_VIP_ADDRESS_PROPERTY = "cryptexclient.ingrianProxy.vipAddress";
	public static final String DEFAULT_INGRIAN_PROXY_VIP_ADDRESS = "INGRIANPROXY";
	
	/**
	 * Ingrian proxy server DNS app name
	 */
	public static final String DEFAULT_INGRIAN_PROXY_APP_NAME = "INGRIANPROXY";
	public static final String NETFLIX_CRYPTEXCLIENT_INGRIAN_PROXY_APP_NAME_PROP = "netflix.cryptexclient.ingrian.proxy.app.name";
	
	/**
	 * Indicates whether to use Ingrian proxied crypto.
	 * If its value is set to "true" or "TRUE", Ingrian proxied crypto is used.
	 * Any other value, Ingrian proxied crypto is not used and local crypto takes place.
	 */
	public static final String IS_USING_INGRIAN_PROP_NAME = "netflix.cryptexclient.usingIngrian";

	
	/**
	 * Use local crypto mode.
	 */
	public static final String LOCAL_MODE_PROP_NAME = "netflix.cryptexclient.localMode";
	
	/**
	 * Indicates whether we want to allow the definition of a key with a null key value. Useful to prevent deployments erroneously linking to a null key
	 */
	public static final String IS_ALLOWING_NULL_KEY_DEF_PROP_NAME = "netflix.cryptexclient.allowingNullKey";
	
	/**
	 * Name of the service parameter indicating whether to use encryption by envelope
	 */
	public static final String HTTP_PARAM_OPTION_USE_ENVELOPE = "optUseEnvelope";
	
	/**
	 * Name of the service parameter indicating the default AES CBC IV
	 */
	public static final String HTTP_PARAM_OPTION_IV = "optIv";
	
	/**
	 * Name of the service parameter indicating whether to encode and convert to web-friendly string, i.e. no URL encoding necessary
	 */
	public static final String HTTP_PARAM_WEB_FRIENDLY = "webFriendly";	

	/**
	 * Name of the service parameter indicating whether to encode the ciphertext using character string
	 */
	public static final String HTTP_PARAM_CHAR_SET = "charSet";

	/**
	 * Name of the service parameter used to indicate the plainText to be encrypted
	 */
	public static final String HTTP_PARAM_ENCRYPTION_PLAIN_TEXT = "plainText";

	/**
	 * Name of the service parameter used to indicate the plainBytes to be encrypted
	 */
	public static final String HTTP_PARAM_ENCRYPTION_PLAIN_BYTES = "plainBytes";

	/**
	 * Name of the service parameter used to indicate the CipherSpec to be used for encryption/decryption 
	 */
	public static final String HTTP_PARAM_CIPHER_SPEC_NAME = "cipherSpecName";
	
	/**
	 * Name of the service parameter used to indicate the KeySet to be used for encryption/decryption 
	 */
	public static final String HTTP_PARAM_KEY_SET_NAME = "keySetName";
	
	/**
	 * Name of the service parameter used to indicate the cipherBytes to be encrypted
	 */
	public static final String HTTP_PARAM_DECRYPTION_CIPHER_BYTES = "cipherBytes";

	/**
	 * Name of the service parameter used to indicate the cipherText to be encrypted
	 */
	public static final String HTTP_PARAM_DECRYPTION_CIPHER_TEXT = "cipherText";

	/**
	 * Name of the service parameter used to indicate the appId associated with a session.
	 */
	public static final String HTTP_PARAM_APP_ID = "appId";	

	/**
	 * The prefix to any property name related to an Application Key definition
	 */
	public static final String APPLICATION_KEY_PROPERTY_PREFIX = "netflix.cryptexclient.application.key";
	
	/**
	 * The prefix to any property name related to the definition of the name of an application name
	 */
	public static final String APPLICATION_NAME_PROPERTY_PREFIX = "netflix.cryptexclient.application.name";

	/** Keys management */
	
	/**
	 * Used with KeyManager implementations that serves keys loaded by InMemoryKeyManagerSingleton
	 */
	public static final String DEFAULT_IN_MEMORY_KEY_LOAD_HANDLER = "InMemoryKeyManagerSingleton";
	
	/** Map related Constants **/
	
	/**
	 * Used with KeyManager implementations that require keyVersion for fetching the keys
	 */
	public static final String HTTP_PARAM_KEY_VERSION = "keyVersion";
	public static final String HTTP_PARAM_KEY_WRAP_STRATEGY = "keyWrapStrategy";
	
	
	/** REST Clients */
	/** 
	 * the name of the {@code IRestClient} for cryptexclient.
	 */
	public static final String CRYPTEX_REST_CLIENT_NAME = "cryptexclient";
	/** 
	 * the name of the {@code IRestClient} for ingrian proxy. It is
	 * to be used directly against the Ingrian proxy (and not cryptexclient).
	 */
	public static final String INGRIANPROXY_REST_CLIENT_NAME = "ingrianproxyclient";
	/** 
	 * the name of the {@code IRestClient} for cryptexbootstrap. It is
	 * used to make calls to fetch credentials from Cryptex.
	 */
	public static final String CRYPTEX_BOOTSTRAP_REST_CLIENT_NAME = "cryptexbootstrap";
	/** 
	 * the name of the {@code IRestClient} for cryptexbootstraptoken. It is
	 * used to make calls to fetch tokens from Cryptex.
	 */
	public static final String CRYPTEX_BOOTSTRAP_TOKEN_SERVICE_REST_CLIENT_NAME = "cryptexbootstraptoken";

	
	/** Ticketing */
	/**
	 * Name of the service parameter used to store the ticket
	 */
	public static final String HTTP_PARAM_CRYPTO_TICKET = "cryptoTicket";
	/** Property to disable the use of tickets */
	public static final String DISABLE_MGK_TICKETING_PROP_NAME = "netflix.cryptexclient.tmgk.disable";

	/** PreShared Key */
	/**
	 * Name of the service parameter used to store the ticket for pre shared key.
	 */
	public static final String HTTP_PARAM_PSK_CRYPTO_TICKET = "pskCryptoTicket";
	public static final String HTTP_PARAM_PSK_CRYPTO_TICKET_KPE = "pskCryptoTicketKPE";
	public static final String HTTP_PARAM_PSK_CRYPTO_TICKET_KPH = "pskCryptoTicketKPH";
	public static final String DISABLE_PSK_TICKETING_PROP_NAME = "netflix.cryptexclient.tpsk.disable";

	/**
	 * Property indicating whether the ticketing client should call cryptex-defer-to-nonproxy when tickets are available
	 */
	public static final String DEFER_TO_NONPROXY_WHEN_TICKET_AVAIL_PROP_NAME = "netflix.cryptexclient.deferToNonProxy";

	
	/** Init seed fetching */
	/**
	 * Name of the service parameter indicating the data quantity request to Cryptex Service
	 */
	public static final String HTTP_PARAM_RANDOM_DATA_COUNT = "randomDataCount";

	/**
	 * Name of the property indicating the number of ms the singleton should wait before retrieving a new seed
	 */
	public static final String RESEED_PERIOD_PROP_NAME = "netflix.cryptexclient.reseedPeriod";	
	//Default to every 24 hours
	public static final int DEFAULT_RESEED_PERIOD_MS = 24*60*60*1000;
	//Ask for 32 bytes minimum of entropy and initialize default SecureRandom with it. If 0 then no init of PRNG
	public static final int MINIMUM_SEED_BYTE_SIZE = 32;

	
	/** Keys refresh */
	/**
	 * Expired Keys inactivity time to live for AES keys. After this period elapses following a key
	 * having been set expired, the key is removed from cache.
	 */
	public static final String EXPIRED_KEY_TTL_MILLIS = "com.netflix.cryptexclient.expired.key.ttl.millis";
	/** 1 hour TTL */
	public static final int DEFAULT_EXPIRED_KEY_TTL_MILLIS = 60*60*1000;
	
	/** Luna related */
	
	/**
	 * set to true the setProperty calls to configure Luna HSM, on the other hand,
	 * if only local software crypto is used, this should be set to false
	 */
	public static final String IS_USING_LUNA_PROP_NAME = "netflix.cryptexclient.usingLuna";
	
	/**
	 * literal user name used to claim a ParitionSlot
	 */
	public static final String LUNA_USER_PROP_NAME = "netflix.cryptexclient.lunaUser";
	
	/**
	 * the part name of the luna user password, the full property name 
	 * looks like netflix.cryptexclient.lunaPass.dc and is a global 
	 * property or netflix.cryptexclient.lunaPass.dc as a local
	 * property
	 */
	public static final String LUNA_PASS_PREFIX_NAME = "netflix.cryptexclient.lunaPass";

	/**
	 * overrides the standard behavior of PKCS5 padding when PKCS5 should be used but for historical or
	 * technological compatibility reasons use Java SDK default padding instead
	 */
	public static final String PKCS5_PAD_OVERRIDE = "netflix.cryptexclient.pkcs5PadOverride";
	
	/** signature and asymmetric encryption */
	public static final String SIGNATURE_VALIDATE_ENV_PROP_NAME = "netflix.cryptexclient.signature.validateEnv";
	public static final String ASY_ENCRYPT_VALIDATE_ENV_PROP_NAME = "netflix.cryptexclient.asymmetric.encryption.validateEnv";
	public static final String KEY_WRAP_VALIDATE_ENV_PROP_NAME = "netflix.cryptexclient.keywrap.validateEnv";
	
	/** Bootstrapping */
	/**
	 * Name of the service parameter indicating a security group to use to retrieve root crypto keys.
	 */
	public static final String HTTP_PARAM_SECURITY_GROUP_NAME = "secGroupName";
	/**
	 * Name of the service parameter indicating the a client app name default credential to use to retrieve the bootstrap credentials.
	 * When fetching credentials to either list the secrets a user is authorized or when retrieving the actual security group secrets.
	 * Example, a user need to fetch the list of security groups they can fetch credentials for. 
	 */
	public static final String HTTP_PARAM_APP_NAME = "appName";
	/**
	 * Name of the service parameter indicating a specific credential used to retrieve the security group secrets.
	 */
	public static final String HTTP_PARAM_CREDENTIAL_NAME = "credential";
	/**
	 * Name of the service parameter indicating a trust store name that contains public keys used to encrypt/decrypt secret directories secret or security group secrets.
	 */
	public static final String HTTP_PARAM_TRUST_STORE_NAME = "tsname";
	/**
	 * Name of the service parameter indicating the password policy to use in counting iterations to hash password.
	 */
	public static final String HTTP_PARAM_PASSWORD_POLICY = "pp";
	/**
	 * Name of the service parameter indicating the password to be baked using a given policy.
	 */
	public static final String HTTP_PARAM_PASSWORD = "pw";
	/**
	 * Name of the service parameter indicating the user whose secrets are to be listed.
	 */
	public static final String HTTP_PARAM_USER = "user";
	/**
	 * Name of the service parameter indicating the user name to be used to provide the secrets under.
	 */
	public static final String HTTP_PARAM_SECRET_DIR_ID = "secretDirId";

	/**
	 * string property that indicates what contains the client credential in clear text
	 */
	public static final String CREDENTIAL_LOAD_SOURCE_PROP_NAME = "netflix.cryptexclient.credentialSource";
	/**
	 * string for credential namespace key
	 */
	public static final String CREDENTIAL_NAMESPACE = "netflix.cryptexclient.credentialNamespace";
	/**
	 * string property that indicates what is the s3 bucket name for the client credential
	 */
	public static final String CREDENTIAL_LOAD_S3_BUCKET_PROP_NAME = "netflix.cryptexclient.credential.s3Bucket";
	/**
	 * string property that indicates what is the s3 prefix for the client credential
	 */
	public static final String CREDENTIAL_LOAD_S3_PREFIX_PROP_NAME = "netflix.cryptexclient.credential.s3Prefix";
	/**
	 * string property that indicates what is the s3 content type for the client credential
	 */
	public static final String CREDENTIAL_LOAD_S3_TYPE_PROP_NAME = "netflix.cryptexclient.credential.s3Type";
	
	/**
	 * whether or not we override the standard bootstrapping behavior which, in the absence of
	 * other crypto, will use cryptex bootstrap to get a token to access cryptex bootstrap
	 */
	public static final String BOOTSTRAP_TOKEN_SERVICE_OVERRIDE_PROP =
			"netflix.cryptexclient.bootstrapTokenServiceOverride";
	/**
	 * string name for the prop when we need to use default crypto configuration (usually encrypted
	 * with kpe) to access Cryptex bootstrap to fetch more crypto from Cryptex bootstrap.
	 */
	public static final String BOOTSTRAP_TOKEN_SERVICE_CREDENTIAL_NAME_PROP =
			"netflix.cryptexclient.bootstrapTokenServiceApp";
	/**
	 * string name for the prop when we need to use default crypto configuration (usually encrypted
	 * with kpe) to access Cryptex bootstrap to fetch more crypto from Cryptex token service.
	 */
	public static final String BOOTSTRAP_TOKEN_SERVICE_HOST_PROP = "netflix.cryptexclient.bootstrapTokenServiceHost";
	/**
	 * string name for the prop when we need to use default crypto configuration (usually encrypted
	 * with kpe) to access Cryptex bootstrap to fetch more crypto from Cryptex token service.
	 */
	public static final String BOOTSTRAP_TOKEN_SERVICE_PORT_PROP = "netflix.cryptexclient.bootstrapTokenServicePort";
	
	/**
	 * string name for the prop when we need to use the override URL to access the Cryptex Bootstrap
	 * service.  This ends up in the rest client if defined, and given the name. 
	 */
	public static final String BOOTSTRAP_RESOURCE_URL_PROP =  "netflix.cryptexclient.bootstrapResourceURL";
	
	/**
	 * resolving psk by downloading PKE will fail if it requires more than this many retries,
	 * any async resolving will be abandoned
	 */
	public static final String PSK_RETRY_PROP = "netflix.cryptexclient.psk.retries";
	/**
	 * resolving mgk by downloading them will fail if it requires more than this many retries,
	 * in some cases, if this try fails, this will try to use backup failover
	 */
	public static final String MGK_RETRY_PROP = "netflix.cryptexclient.mgk.retries";

}
