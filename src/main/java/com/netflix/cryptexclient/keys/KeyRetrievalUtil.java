package com.netflix.cryptexclient.keys;

import com.google.common.base.Preconditions;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.EncryptionEnvelopeProperty;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.IKeySet;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NFMultivaluedMap;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Has services to retrieve keys from the Matrix-exposed crypto Resources.
 * 
 * Each getXXX method maps directly to a specific Resource in Matrix.
 *
 */
public class KeyRetrievalUtil {

    private final static ILog logger = LogManager.getLogger(KeyRetrievalUtil.class);
    private final CryptexRestClientAdapter restClient;

    /**
     * A new instance per call; a null client makes the constructor throw NullPointerException.
     */
    public static KeyRetrievalUtil getInstance(CryptexRestClientAdapter client) {
        return new KeyRetrievalUtil(client);
    }

    private KeyRetrievalUtil(CryptexRestClientAdapter restClient) {
        Preconditions.checkNotNull(restClient, "You must provide non-null reference of RestClient");
        this.restClient = restClient;
    }

    public WSLocalKey getAsymmetricWSLocalKeyByKeySet(IKeySet keySet) {
        NFMultivaluedMap<String, String> params = new QueryParamsBuilder()
                .add("keySetName", keySet.name())
                .build();
        return internalGetWSLocalKey(CryptexResourceURL.ASY_KEY.getURL(), params);
    }

    /**
     * Gets a key that can be used for performing crypto operations on it, or for sharing
     * its key shares.
     * 
     * @param keySet the key set name
     *
     * @return Get a key by key set name.
     */
    public WSLocalKey getWSLocalKeyByKeySet(KeySet keySet) {
        return getWSLocalKeyByKeySet(keySet, null);
    }

    /**
     * Get a local key by key set name and key version. If keyVersion is null, latest version is fetched.
     *
     * @param keySet The key set name.
     * @param keyVersion the version of the key, or latest if null.
     */
    public WSLocalKey getWSLocalKeyByKeySet(IKeySet keySet, Integer keyVersion) {
        // Only encryption keys honour keyVersion; asymmetric and MAC lookups log a warning and
        // fetch without it.
        if (keySet.getLocalKeyType() == KeyType.ENCRYPTION_KEY) {
            return getEncryptionWSLocalKeyByKeySet(keySet, keyVersion);
        } else if (keySet.getLocalKeyType() == KeyType.ASYMMETRIC_KEY_PAIR) {
            if (keyVersion != null) {
                logger.warnf("Key versioning not supported for asymmetric key: %s", new Object[]{keySet.name()});
            }
            return getAsymmetricWSLocalKeyByKeySet(keySet);
        } else if (keySet.getLocalKeyType() == KeyType.MAC_KEY) {
            if (keyVersion != null) {
                logger.warnf("Key versioning not supported for mac key: %s", new Object[]{keySet.name()});
            }
            return getWSLocalMacKey(keySet);
        } else {
            // Any other key type, null included, ends here before any request is made.
            throw new GeneralCryptexException(String.format("GetLocal method does not support key type %s", keySet.getLocalKeyType()));
        }
    }

    public WSLocalKey getEncryptionWSLocalKeyByKeySet(IKeySet keySet, Integer keyVersion) {
        NFMultivaluedMap<String, String> params = new QueryParamsBuilder()
                .add("keySetName", keySet.name())
                .add("keyVersion", keyVersion)
                .build();
        return internalGetWSLocalKey(CryptexResourceURL.ENCRYPTION_KEY.getURL(), params);
    }

    /**
     * Single-use: build() hands over the map and sets it to null, so a later add() throws
     * NullPointerException until reset() supplies a new map.
     */
    public static class QueryParamsBuilder {
        private NFMultivaluedMap<String, String> params = new NFMultivaluedMap<String, String>();

        public QueryParamsBuilder reset() {
            params = new NFMultivaluedMap<String, String>();
            return this;
        }

        public NFMultivaluedMap<String, String> build() {
            NFMultivaluedMap<String, String> value = params;
            params = null;
            return value;
        }

        public QueryParamsBuilder add(String key, Object value) {
            Preconditions.checkNotNull(params, "build() is already called. Call reset() first or use a new builder. ");
            ((NFMultivaluedMap) params).add(key, value);
            return this;
        }
    }

    /**
     * Gets the mac key associated with the given key set name.
     *
     * @param macKeySet Key Set of Identifier for a MAC Key
     *
     * @return local key
     */
    public WSLocalKey getWSLocalMacKey(IKeySet macKeySet) {
        NFMultivaluedMap<String, String> params = new QueryParamsBuilder()
                .add("keySetName", macKeySet.name())
                .build();
        return internalGetWSLocalKey(CryptexResourceURL.MAC_KEY.getURL(), params);
    }

    /**
     * Gets the symmetric encryption key associated with the given key id.
     *
     * @param keyId The key id.
     * @param type Type of the key
     *
     * @return cryptex key
     */
    public WSLocalKey getWSLocalKeyByKeyId(Integer keyId, KeyType type) {
        // Only ENCRYPTION_KEY is accepted; any other type, null included, is rejected before a
        // request is made.
        if (type != KeyType.ENCRYPTION_KEY) {
            throw new GeneralCryptexException("At this time, Get Key by ID only supported for Encryption Key Types");
        }
        NFMultivaluedMap<String, String> params = new QueryParamsBuilder()
                .add("keyId", keyId)
                .build();
        return internalGetWSLocalKey(CryptexResourceURL.ENCRYPTION_KEY.getURL(), params);
    }

    /**
     * Gets key by id associated with the give key id.
     *
     * @param keyId Key ID of N Mac Key to retrieve
     *
     * @return local key
     */
    public WSLocalKey getWSLocalMacKeyByKeyId(Integer keyId) {
        NFMultivaluedMap<String, String> params = new QueryParamsBuilder()
                .add("keyId", keyId)
                .build();
        return internalGetWSLocalKey(CryptexResourceURL.MAC_KEY.getURL(), params);
    }

    /**
     * Gets N Access Key associated with the given key name
     *
     * @param keyName The key set name.
     *
     * @return N Access Key
     */
    public WSLocalAccessKey getAccessKey(String keyName) {
        NFMultivaluedMap<String, String> params = new QueryParamsBuilder()
                .add("keySetName", keyName)
                .build();
        return new WSLocalAccessKey(internalGetWSLocalKey(CryptexResourceURL.ACCESS_KEY.getURL(), params));
    }

    /**
     * Gets an internal Cryptex Access Key associated with the given key name
     *
     * @param keyName The key set name.
     *
     * @return The Cryptex Access Key
     */
    public WSLocalAccessKey getCryptexAccessKey(String keyName) {
        // Unlike getAccessKey, this lookup adds a fixed appId and uses a different resource.
        NFMultivaluedMap<String, String> params = new QueryParamsBuilder()
                .add("keySetName", keyName)
                .add("appId", "cryptexclient")
                .build();
        return new WSLocalAccessKey(internalGetWSLocalKey(CryptexResourceURL.CRYPTEX_ACCESS_KEY.getURL(), params));
    }

    /**
     * A low level api to go to the server. High level APIs will call this method.
     *
     * @param requestURI the resource path to the server
     * @param params the parameters to send as URL params.
     *
     * @return a {@link WSLocalKey} instance
     */
    private WSLocalKey internalGetWSLocalKey(String requestURI, NFMultivaluedMap<String, String> params) {
        // Every key lookup goes through this one GET with the same fixed "GetKey." argument.
        return restClient.cryptexMatrixGet(WSLocalKey.class, requestURI, params, "GetKey.");
    }

    /**
     * Gets N Encryption Envelope associated with the CipherText and return N VALID Encryption Envelope
     *
     * @param b64Ciphertext Ciphertext associated with the Envelope to Decrypt
     *
     * @return EncryptionEnvelope Proxy class
     */
    public EncryptionEnvelopeProperty getEncryptionEnvelopeFromServer(String b64Ciphertext) {
        // The envelope lookup posts a Jersey map, unlike the key lookups, which use
        // NFMultivaluedMap with a GET.
        MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
        postParams.add("cipherText", b64Ciphertext);

        String b64Envelope = restClient.cryptexPost(String.class, CryptexResourceURL.ENCRYPTION_ENVELOPE.getURL(), postParams, "Envelope");

        // InvalidPropertiesFormatException extends IOException, so its catch must stay first or
        // the code will not compile. A malformed envelope is reported as invalid cipher text, any
        // other IOException as a communication failure.
        try {
            return toEncryptionEnvelopeProperty(b64Envelope);
        } catch(InvalidPropertiesFormatException e) {
            throw new InvalidCipherTextException(String.format("Retrieved envelope has invalid format of XML properties: %s. Given cipher text: '%s'. ", e.getMessage(), b64Ciphertext), e);
        } catch(IOException e) {
            throw new CryptexServiceCommunicationException(String.format("IOException when parsing encryption envelope: %s. Given cipher text: '%s'", e.getMessage(), b64Ciphertext), e);
        }
    }

    private EncryptionEnvelopeProperty toEncryptionEnvelopeProperty(String b64Envelope) throws IOException, InvalidPropertiesFormatException {
        // The response text is parsed directly as XML properties; getBytes() uses the platform
        // default charset, and loadFromXML then reads the encoding declared in the XML.
        ByteArrayInputStream bis = new ByteArrayInputStream(b64Envelope.getBytes());
        Properties prop = new Properties();
        try {
            prop.loadFromXML(bis);
        } finally {
            // The close runs even when parsing throws; a close failure is only logged, so it never
            // hides the parse exception or the result.
            try {
                bis.close();
            } catch (Exception e) {
                logger.warnf("Exception parsing XML from Server: %s", new Object[]{e.getMessage()});
                logger.debug(e);
            }
        }
        return new EncryptionEnvelopeProperty(prop);
    }

}
