package com.netflix.cryptexclient.wsclient.keymanagement;

import com.netflix.cryptexclient.EncryptionEnvelopeProperty;
import com.netflix.cryptexclient.IKeySet;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.remote.RestClientHandler;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;

/**
 * Key Storage responsible of storing {@link WSLocalKey} which is used for local
 * cryptographic services execution which is received from remote Cryptex Web
 * service.
 */
public interface IKeyStorageManager {

    /**
     * Whether the latest key of the asymmetric key set allows local signing.
     */
    public boolean canSignLocally(AsymmetricKeySet keySet);

    /**
     * Whether the latest key of the asymmetric key set allows local decryption.
     */
    public boolean canDecryptLocally(AsymmetricKeySet keySet);

    /**
     * @param keySet Key set part of the identifier of the key to be checked for
     *               whether ecnryption can be done locally.
     *
     * @return true if key set specified with keySet allows local encryption.
     */
    public boolean canEncryptLocally(KeySet keySet);

    /**
     * A null keyVersion selects the latest stored version of the key set.
     */
    public boolean canEncryptLocally(KeySet keySet, Integer keyVersion);

    /**
     * @param keyId KeyId of the key to be checked for whether decryption can be done
     *              locally.
     *
     * @return true if key with the identifier that match keyId allows local
     * decryption.
     */
    public boolean canDecryptLocally(Integer keyId);

    /**
     * @param keySet Key set part of the identifier of the key to be checked for
     *               whether decryption can be done locally.
     *
     * @return true if key with the identifier that match keySet allows local
     * decryption.
     */
    public boolean canDecryptLocally(KeySet keySet);

    /**
     * Returns the latest version already held locally, or null when none is held.
     */
    public WSLocalKey getWSLocalKey(IKeySet keySet);

    /**
     * Returns the stored key, fetching it from the server when absent; a null keyVersion selects
     * the latest version.
     */
    public WSLocalKey retrieveWSLocalKey(IKeySet keySet, Integer keyVersion);

    /**
     * Looks the key up by its numeric key id rather than by key set and version.
     */
    public WSLocalKey retrieveWSLocalKey(int keyId, KeyType type);

    /**
     * Clears key storages.
     */
    public void clear();

    /**
     * @param macKey Key set part of the identifier of the key to be checked for
     *               whether digest can be done locally.
     *
     * @return true if key with the identifier that match macKey allows local
     * digest.
     */
    public boolean canCreateMacLocally(MacKeySet macKey);

    /**
     * Whether the latest key of the MAC key set allows local MAC use.
     */
    public boolean canVerifyMacLocally(MacKeySet macKeySet);

    public WSLocalKey retrieveWSLocalKey(MacKeySet keySet);

    /**
     * @param b64Ciphertext - Encrypted ciphertext which includes header
     *                        information.
     *
     * @return Return {@link EncryptionEnvelopeProperty} which includes version,
     * keyId, keySetName, cipherSpecName, keyVersion.
     */
    public EncryptionEnvelopeProperty getEncryptionEnvelope(String b64Ciphertext);

    /**
     * Handler whose adapters are used for server calls.
     */
    public RestClientHandler getRestClientHandler();
}
