package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.mac.MacKeySet;

import java.util.NavigableMap;
import java.util.Set;

/**
 * Resolves key definitions by key set, MAC key set, numeric key id, or access key name with an
 * optional version. The maps and sets are keyed by integers.
 */
public interface IKeyManager {

    /**
     * lookup the KeyDefinition correspondent to the provided KeySet.
     *
     * @param keySet
     *            the KeySet that we want to retrieve the key definition for
     *
     * @return KeyDefinition the key definition ready to be used
     */
    public KeyDefinition getKeyInfoByKeySet(final KeySet keySet);

    /**
     * lookup the KeyDefinition correspondent to the provided MacKeySet.
     *
     * @param macKeySet
     *            the MacKeySet that we want to retrieve the key definition for
     *
     * @return KeyDefinition the key definition ready to be used
     */
    public KeyDefinition getKeyInfoByMacKeySet(final MacKeySet macKeySet);

    /**
     * Lookup and retrieve a key definition by id.
     *
     * @param cryptexKeyId
     *            the identifier of the key requesting for
     * @return KeyDefinition the key definition
     */
    public KeyDefinition getKeyInfoByKeyId(int cryptexKeyId);

    /**
     * Retrieve a KeyInfo from the access key provided in input.
     *
     * @param type
     *            the KeyType of the returned key definition
     * @param accessKeyName
     *            the name of the access key
     * @return the KeyInfo for the desired key
     */
    public KeyDefinition getKeyInfo(KeyType type, String accessKeyName);

    /**
     * Retrieve the KeyInfos from the accessKey specified.
     *
     * @param type
     *            the KeyType of the returned key definitions
     * @param accessKeyName
     *            the name of the access key
     * @return the KeyInfos keyed by an integer
     */
    public NavigableMap<Integer, KeyDefinition> getKeyInfos(KeyType type, String accessKeyName);

    /**
     * Retrieve a Key Info from the accessKey provided in input.
     *
     * @param type
     *            the KeyType of the returned key definition
     * @param accessKeyName
     *            the name of the access key
     * @param keyVersion
     *            the version of the key
     * @return the KeyInfo for the desired key
     */
    public KeyDefinition getKeyInfo(KeyType type, String accessKeyName, Integer keyVersion);

    /**
     * @return the total number of keys
     */
    public int getKeyCount();

    /**
     * Counts only definitions of the given type, unlike getKeyCount(), which counts every key.
     */
    public int getKeyCount(KeyType keyType);

    public Set<Integer> getKeyIds();

    /**
     * Narrows getKeyIds() to one key type.
     */
    public Set<Integer> getKeyIds(KeyType keyType);
}
