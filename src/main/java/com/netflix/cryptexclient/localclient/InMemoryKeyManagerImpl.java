/*
 * Keeps a process-wide, in-memory registry of keys in which every definition is encrypted with an
 * AES-256-CBC scrambler when stored and decrypted again on each read. Two concurrent indexes share
 * the same EncryptedKeyDefinition objects: one maps a key type and set name to a version-sorted
 * map, and the other maps a key id to its definition. updateKeyInfo is the single write path, used
 * by the key loader callback and by both Base64 methods. An ACTIVE status adds the definition to
 * both indexes, and any other status removes it. Lookups return either an exact version or the
 * highest one, and the removal methods keep both indexes in step.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.InvalidEncryptionKeyException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.core.IAccessControlEnforcer;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.keys.IKeyLoader;
import com.netflix.cryptexclient.keys.InMemoryKeyScrambler;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.MonitorConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stores encryption keys in memory. This implementation is thread safe.
 * 
 */
public class InMemoryKeyManagerImpl implements IKeyManager, IKeyLoader.Handler {

    private static final ILog LOGGER = LogManager.getLogger(InMemoryKeyManagerImpl.class);

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance always
     * returns this one object.
     */
    private static InMemoryKeyManagerImpl instance = new InMemoryKeyManagerImpl();

    public static InMemoryKeyManagerImpl getInstance() {
        return instance;
    }

    private IAccessControlEnforcer accessControlEnforcer;
    private InMemoryKeyScrambler scrambler;

    /**
     * Inner maps are ConcurrentSkipListMaps keyed by version in ascending order, so lastEntry is
     * the latest version. An inner map is created on the first active key for its set and is never
     * dropped, even after all its versions are removed.
     */
    private ConcurrentMap<KeySetNameTypeKey, ConcurrentNavigableMap<Integer, EncryptedKeyDefinition>> keySetNameTypeToKeyInfoMap = new ConcurrentHashMap<KeySetNameTypeKey, ConcurrentNavigableMap<Integer, EncryptedKeyDefinition>>();

    /**
     * Holds the same objects as the set index, keyed by id. getKeyCount and the per-type scans
     * read only this map.
     */
    private ConcurrentMap<Integer, EncryptedKeyDefinition> keyIdToKeyInfoMap = new ConcurrentHashMap<Integer, EncryptedKeyDefinition>();

    private InMemoryKeyManagerImpl() {
        accessControlEnforcer = AccessControlEnforcerImpl.getInstance();
        scrambler = InMemoryKeyScrambler.getInstance(CipherSpec.AES_256_CBC_PKCS5);
    }

    /**
     * Each loaded definition goes through updateKeyInfo, so a loaded key with a non-ACTIVE status
     * removes any stored copy instead of adding one.
     */
    public void onKeyLoaded(KeyDefinition keyDef) {
        updateKeyInfo(keyDef);
    }

    /**
     * Returns the decrypted highest version for the set, or null when the set is unknown or all
     * its versions have been removed.
     */
    public KeyDefinition getKeyInfo(KeyType keyType, String keySetName) {
        NavigableMap<Integer, EncryptedKeyDefinition> keys = keySetNameTypeToKeyInfoMap
                .get(new KeySetNameTypeKey(keyType, keySetName));
        if (((keys == null) || keys.isEmpty())) {
            return null;
        }
        return getLatestKey(keys);
    }

    private KeyDefinition getLatestKey(NavigableMap<Integer, EncryptedKeyDefinition> keys) {
        // ConcurrentSkipListMap orders versions ascending by integer value, so the last entry is
        // the highest version; for example, with versions 1, 2 and 5 this returns 5. An empty
        // map yields null.
        Map.Entry<Integer, EncryptedKeyDefinition> latest = keys.lastEntry();
        return (latest == null) ? null : latest.getValue().getKeyInfo();
    }

    public KeyDefinition getKeyInfoByKeySet(KeySet keySet) {
        // The type comes from a static call on KeySet and the set name from the instance's name(),
        // so every KeySet is looked up under the same key type.
        return getKeyInfo(KeySet.getType(), keySet.name());
    }

    public KeyDefinition getKeyInfoByMacKeySet(MacKeySet macKeySet) {
        return getKeyInfo(MacKeySet.getType(), macKeySet.name());
    }

    public KeyDefinition getKeyInfoByKeyId(int keyId) {
        // The int id is boxed to match the map's Integer keys; an unknown id yields null.
        EncryptedKeyDefinition key = keyIdToKeyInfoMap.get(keyId);
        if (key == null) {
            return null;
        }
        return key.getKeyInfo();
    }

    /**
     * The builder sets no status here, so the builder's default status decides in updateKeyInfo
     * whether the key is stored or removed.
     */
    public void addKeyInfoUsingB64KeySpec(KeyType keyType, String keySetName, int keyId, int version,
            String b64EncryptionKey, KeySensitivity sensitivity) {
        // The guard skips the MD5 hashing unless debug is on. The log shows only a hash of the
        // Base64 key text, never the key itself.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String
                    .format("addKeyInfoUsingB64KeySpec: key type: %s, key set name: %s, keyId: %d, version: %d, key(hashed): %s, sensitivity: %s",
                            keyType, keySetName, keyId, version, md5Hex(b64EncryptionKey), sensitivity));
        }

        KeyDefinition keyInfo = KeyDefinition.newBuilder().setKeyId(keyId).setKeySetName(keySetName)
                .setKeyVersion(version).setKeyType(keyType).setKeyValue(b64EncryptionKey).setSensitivity(sensitivity)
                .build();
        updateKeyInfo(keyInfo);
    }

    /**
     * Returns null for a null key value, which the %s format then prints as "null".
     */
    private static String md5Hex(String value) {
        if (value == null) {
            return null;
        }
        return DigestUtils.md5Hex(value);
    }

    /**
     * Builds the same definition as addKeyInfoUsingB64KeySpec and takes the identical path through
     * updateKeyInfo, so add and update behave the same.
     */
    public void updateKeyInfoUsingB64KeySpec(KeyType keyType, String keySetName, int keyId, int version,
            String b64EncryptionKey, KeySensitivity sensitivity) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String
                    .format("updateKeyInfoUsingB64KeySpec: key type: %s, key set name: %s, keyId: %d, version: %d, key(hashed): %s, sensitivity: %s",
                            keyType, keySetName, keyId, version, md5Hex(b64EncryptionKey), sensitivity));
        }

        KeyDefinition def = KeyDefinition.newBuilder().setKeyType(keyType).setKeySetName(keySetName).setKeyId(keyId)
                .setKeyVersion(version).setKeyValue(b64EncryptionKey).setSensitivity(sensitivity).build();
        updateKeyInfo(def);
    }

    public Set<Integer> getKeyIds() {
        // The unmodifiable view is backed by the live key set, so it reflects keys added or
        // removed after this call.
        return Collections.unmodifiableSet(keyIdToKeyInfoMap.keySet());
    }

    /**
     * High-sensitivity keys pass unchecked, even with a null value. Any other sensitivity needs a
     * non-null value that decodes to at least one byte, and a null or empty decode result is
     * rejected with InvalidEncryptionKeyException.
     */
    private void validateKeyValue(KeyDefinition keyInfo) {

        /*
         * High sensitivity keys are not validated.
         */
        if (keyInfo.getSensitivity() == KeySensitivity.High) {
            return;
        }


        if (keyInfo.getKeyValue() == null) {
            throw new InvalidEncryptionKeyException(String.format("The given key definition is of %s sensitivity but has null key value. ", keyInfo.getSensitivity()));
        } else {
            byte[] keyBytes = CryptexB64.decodeToByteArray(keyInfo.getKeyValue());
            if (keyBytes == null || keyBytes.length == 0) {
                throw new InvalidEncryptionKeyException(String.format("The key value %s is not valid Base64-encoded string. ", keyInfo.getKeyValue()));
            }
        }
    }

    /*
     * This method can be used for both activating a key
     * (if its status is ACTIVE) and deactivating it
     * (for any other status).
     * 
     * @return for an active key, the old key info that was replaced with the
     * given keyInfo, or null if no such key; otherwise the given keyInfo in
     * encrypted form.
     * 
     */
    public EncryptedKeyDefinition updateKeyInfo(KeyDefinition keyInfo) {
        // Validation runs before anything is encrypted or stored, so a rejected key leaves both
        // indexes unchanged.
        validateKeyValue(keyInfo);
        // The definition is encrypted once, and this single object goes into both indexes.
        EncryptedKeyDefinition def = new EncryptedKeyDefinition(keyInfo, scrambler);
        KeySetNameTypeKey key = new KeySetNameTypeKey(keyInfo.getKeyType(), keyInfo.getKeySetName());
        if (keyInfo.getStatus().equals(KeyDefinition.KeyStatus.ACTIVE)) {
            // putIfAbsent followed by get makes two threads adding the first key of a set end up
            // writing into the same inner map. A plain put could replace a map that another thread
            // had just filled.
            keySetNameTypeToKeyInfoMap.putIfAbsent(key, new ConcurrentSkipListMap<Integer, EncryptedKeyDefinition>());
            // Storing the same version again replaces the earlier entry. For example, adding
            // version 3 twice returns the first version-3 definition as oldKey.
            EncryptedKeyDefinition oldKey = keySetNameTypeToKeyInfoMap.get(key).put(keyInfo.getKeyVersion(), def);
            if (oldKey == null) {
                LOGGER.infof("The new key %s is added ", def);
            } else {
                LOGGER.infof("The key %s is updated with the new key %s. ", oldKey, def);
            }
            // The id index is overwritten with the new definition even when the version already
            // existed.
            keyIdToKeyInfoMap.put(keyInfo.getKeyId(), def);
            return oldKey;
        } else {
            // Deactivation removes by version from the set index and by id from the id index. It
            // returns the encrypted form of the given definition, not the removed one.
            ConcurrentNavigableMap<Integer, EncryptedKeyDefinition> keyMap = keySetNameTypeToKeyInfoMap.get(key);
            if (keyMap != null) {
                EncryptedKeyDefinition oldKey = keyMap.remove(keyInfo.getKeyVersion());
                if (oldKey == null) {
                    LOGGER.infof("Inactive key is already removed: %s", def);
                } else {
                    LOGGER.infof("The key %s is deactivated", oldKey);
                }
            }
            // Runs even when the set was never seen, so an id can still be dropped when the set
            // index has no entry for it.
            keyIdToKeyInfoMap.remove(keyInfo.getKeyId());
            return def;
        }
    }

    public void clear() {
        // Clearing is refused in production mode, as reported by the access-control enforcer.
        // Otherwise both indexes are emptied, including the per-set inner maps.
        if (accessControlEnforcer.isRunningInProductionMode()) {
            throw new UnsupportedOperationException("This method is not supported in production mode");
        } else {
            keySetNameTypeToKeyInfoMap.clear();
            keyIdToKeyInfoMap.clear();
        }
    }

    /**
     * Counts distinct ids, not versions across sets.
     */
    public int getKeyCount() {
        return keyIdToKeyInfoMap.size();
    }

    /**
     * Stores the encrypted key definition.
     * 
     */
    private static class EncryptedKeyDefinition {

        /**
         * Kept with each definition so that getKeyInfo can decrypt without reaching back to the
         * manager.
         */
        private InMemoryKeyScrambler scrambler;

        private Integer keyId;
        private String keySetName;
        private KeyType keyType;
        /**
         * Holds the whole definition, key value included, in encrypted form. The plain copies of
         * id, name, type, version and sensitivity let filters and toString work without
         * decrypting.
         */
        private byte[] encryptedKeyInfo;
        private Integer keyVersion;
        private KeySensitivity keySensitivity;

        /**
         * @param keyInfo
         *            Unencrypted key information
         */
        public EncryptedKeyDefinition(KeyDefinition keyInfo, InMemoryKeyScrambler scrambler) {
            this.scrambler = scrambler;
            this.keyId = keyInfo.getKeyId();
            this.keySetName = keyInfo.getKeySetName();
            this.keyType = keyInfo.getKeyType();
            this.keyVersion = keyInfo.getKeyVersion();
            this.keySensitivity = keyInfo.getSensitivity();
            this.encryptedKeyInfo = scrambler.encrypt(keyInfo);
        }

        /**
         * Decrypts on every call, so each read pays for a decryption and returns the scrambler's
         * decrypted copy.
         */
        public KeyDefinition getKeyInfo() {
            return scrambler.decrypt(encryptedKeyInfo);
        }

        public Integer getKeyId() {
            return keyId;
        }

        public String getKeySetName() {
            return keySetName;
        }

        public KeyType getKeyType() {
            return keyType;
        }

        public Integer getKeyVersion() {
            return keyVersion;
        }

        public KeySensitivity getKeySensitivity() {
            return keySensitivity;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Logs an MD5 hash of the ciphertext, which distinguishes entries without printing the
            // key material.
            builder.append("EncryptedKeyDefinition [encryptedKeyInfo(hashed) =")
                    .append(DigestUtils.md5Hex(encryptedKeyInfo)).append(", keyId=").append(getKeyId())
                    .append(", keySensitivity=").append(getKeySensitivity()).append(", keySetName=")
                    .append(getKeySetName()).append(", keyType=").append(getKeyType()).append(", keyVersion=")
                    .append(getKeyVersion()).append("]");
            return builder.toString();
        }

    }

    /**
     * A composite map key whose equals and hashCode both cover the type and name, and both treat
     * null fields as equal only to null.
     */
    private static class KeySetNameTypeKey {
        private final KeyType keyType;
        private final String name;

        public KeySetNameTypeKey(KeyType keyType, String name) {
            super();
            this.keyType = keyType;
            this.name = name;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The usual 31-multiplier hash, with null fields contributing 0, which stays
            // consistent with equals.
            result = prime * result + ((keyType == null) ? 0 : keyType.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof KeySetNameTypeKey)) {
                return false;
            }
            KeySetNameTypeKey other = (KeySetNameTypeKey) obj;
            if (keyType == null) {
                if (other.keyType != null) {
                    return false;
                }
            } else if (!keyType.equals(other.keyType)) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("KeySetNameTypeKey [keyType=").append(keyType).append(", name=").append(name).append("]");
            return builder.toString();
        }

    }

    @Override
    public Set<Integer> getKeyIds(KeyType keyType) {
        Set<Integer> result = new HashSet<Integer>();

        // Scans every id entry and compares key types by reference. The result is a snapshot copy,
        // unlike the live view from getKeyIds().
        for (EncryptedKeyDefinition key : this.keyIdToKeyInfoMap.values()) {
            if (key.getKeyType() == keyType) {
                result.add(key.getKeyId());
            }
        }

        return Collections.unmodifiableSet(result);
    }

    @Override
    public int getKeyCount(KeyType keyType) {
        int count = 0;

        // A linear scan of the id index; the cost grows with the number of stored keys.
        for (EncryptedKeyDefinition key : this.keyIdToKeyInfoMap.values()) {
            if (key.getKeyType() == keyType) {
                count++;
            }
        }

        return count;
    }

    /**
     * A null version means the latest version, and a set name or version that is unknown yields
     * null.
     */
    @Override
    public KeyDefinition getKeyInfo(KeyType keyType, String keyName, Integer keyVersion) {
        NavigableMap<Integer, EncryptedKeyDefinition> keys = keySetNameTypeToKeyInfoMap
                .get(new KeySetNameTypeKey(keyType, keyName));
        return findKeyInfo(keyVersion, keys);
    }

    /**
     * With versions {1, 2, 5}, a keyVersion of 2 returns version 2, null returns 5 through
     * lastEntry, and 7 returns null because get finds nothing.
     */
    private KeyDefinition findKeyInfo(Integer keyVersion, NavigableMap<Integer, EncryptedKeyDefinition> keys) {
        // A non-null version on an empty map is not caught here; it falls through to get, which
        // returns null.
        if (keys == null || (keyVersion == null && keys.isEmpty())) {
            return null;
        }
        Map.Entry<Integer, EncryptedKeyDefinition> last = (keyVersion == null) ? keys.lastEntry() : null;
        EncryptedKeyDefinition key = ((keyVersion == null) ? (last == null ? null : last.getValue()) : keys.get(keyVersion));

        if (key == null) {
            return null;
        }
        return key.getKeyInfo();
    }

    /**
     * Decrypts every version into a new TreeMap, so the result is sorted, detached from the store,
     * and empty for an unknown set.
     */
    public NavigableMap<Integer, KeyDefinition> getKeyInfos(KeyType keyType, String keyName) {
        NavigableMap<Integer, EncryptedKeyDefinition> keys = keySetNameTypeToKeyInfoMap
                .get(new KeySetNameTypeKey(keyType, keyName));
        NavigableMap<Integer, KeyDefinition> results = new TreeMap<Integer, KeyDefinition>();
        if (keys != null) {
            for (Map.Entry<Integer, EncryptedKeyDefinition> entry : keys.entrySet()) {
                results.put(entry.getKey(), entry.getValue().getKeyInfo());
            }
        }
        return results;
    }

    public Set<String> getKeyNames() {
        Set<String> result = new HashSet<String>();

        // The names are gathered across all key types, so a name shared by two types appears once.
        // Names of sets whose versions have all been removed still appear, because their inner
        // maps stay in place.
        for (KeySetNameTypeKey pair : this.keySetNameTypeToKeyInfoMap.keySet()) {
            result.add(pair.name);
        }

        return Collections.unmodifiableSet(result);
    }

    /**
     * Left empty; completing a load triggers no pruning or other bookkeeping here.
     */
    @Override
    public void onAllKeysLoaded(Set<Integer> keyIds) {
    }

    public void remove(Integer keyId) {
        LOGGER.infof("keyIdToKeyInfoMap removing keyId: %d", keyId);
        // The id entry is removed first, and its definition is then decrypted to find the type,
        // set and version needed for the set index.
        EncryptedKeyDefinition encryptedKeyDef = keyIdToKeyInfoMap.remove(keyId);
        if (encryptedKeyDef != null) {
            KeyDefinition keyDef = encryptedKeyDef.getKeyInfo();
            encryptedKeyDef = removeFromKeyInfoMap(keyDef.getKeyType(), keyDef.getKeySetName(), keyDef.getKeyVersion());
            if (encryptedKeyDef == null) {
                // Reached when the id index held the key but the set index did not, as can happen
                // after the set's version was replaced or removed separately.
                LOGGER.warnf("key doesn't exist in keySetNameTypeToKeyInfoMap: %s", keyDef.externalize());
            }
        } else {
            LOGGER.warnf("key doesn't exist in keyIdToKeyInfoMap: %d", keyId);
        }

        // The counter is incremented on every call, even when the id was not found.
        DynamicCounter.increment(MonitorConfig.builder("CryptexKeyRemoved")
                .withTag("id", Integer.toString(keyId)).build());
    }

    /**
     * A null version removes every version of the set, for example versions {1, 2, 5}, and each
     * removed version also drops its id from the id index.
     */
    public void remove(KeyType keyType, String keySetName, Integer keyVersion) {
        KeySetNameTypeKey mapKey = new KeySetNameTypeKey(keyType, keySetName);
        ConcurrentNavigableMap<Integer, EncryptedKeyDefinition> mapValue = keySetNameTypeToKeyInfoMap.get(mapKey);
        if (mapValue != null) {
            Set<Integer> removeVersionSet = new TreeSet<Integer>();
            if (keyVersion == null) {
                // The versions are copied into a TreeSet first, so the list to remove is fixed at
                // the start and taken in ascending order while the live map changes.
                removeVersionSet.addAll(mapValue.keySet());
            } else {
                removeVersionSet.add(keyVersion);
            }

            for (Integer v : removeVersionSet) {
                LOGGER.infof("keySetNameTypeToKeyInfoMap removing key: keyType = %s, keySetName = %s, keyVersion = %d",
                        keyType.name(), keySetName, v);
                EncryptedKeyDefinition encryptedKeyDef = mapValue.remove(v);
                if (encryptedKeyDef != null) {
                    KeyDefinition keyDef = encryptedKeyDef.getKeyInfo();
                    int keyId = keyDef.getKeyId();
                    LOGGER.infof("keyIdToKeyInfoMap removing keyId: %d", keyId);
                    // The id comes from the decrypted definition of the removed version, so only
                    // that version's id is dropped.
                    keyIdToKeyInfoMap.remove(keyId);

                    // Unlike remove(Integer), this counts only versions that were actually
                    // removed.
                    DynamicCounter.increment(MonitorConfig.builder("CryptexKeyRemoved")
                            .withTag("id", Integer.toString(keyId)).build());
                } else {
                    LOGGER.warnf("key doesn't exist in keySetNameTypeToKeyInfoMap: keyType = %s, keySetName = %s, keyVersion = %d",
                            keyType.name(), keySetName, v);
                }
            }
        } else {
            LOGGER.warnf("keySetNameTypeToKeyInfoMap couldn't find KeySetNameTypeKey: %s", mapKey.toString());
        }
    }

    private EncryptedKeyDefinition removeFromKeyInfoMap(KeyType keyType, String keySetName, Integer keyVersion) {
        // keyVersion.intValue() requires a non-null version, and a null version throws before any
        // lookup.
        LOGGER.infof("keySetNameTypeToKeyInfoMap removing key: keyType = %s, keySetName = %s, keyVersion = %d",
                keyType.name(), keySetName, keyVersion.intValue());
        EncryptedKeyDefinition encryptedKeyDef = null;
        KeySetNameTypeKey mapKey = new KeySetNameTypeKey(keyType, keySetName);
        ConcurrentNavigableMap<Integer, EncryptedKeyDefinition> mapValue = keySetNameTypeToKeyInfoMap.get(mapKey);
        if (mapValue != null) {
            // Removing the last version leaves an empty inner map in place, which the lookups then
            // treat as no key.
            encryptedKeyDef = mapValue.remove(keyVersion);
            if (encryptedKeyDef == null) {
                LOGGER.warnf("key doesn't exist in keySetNameTypeToKeyInfoMap: keyType = %s, keySetName = %s, keyVersion = %d",
                        keyType.name(), keySetName, keyVersion.intValue());
            }
        } else {
            LOGGER.warnf("keySetNameTypeToKeyInfoMap couldn't find KeySetNameTypeKey: %s", mapKey.toString());
        }

        return encryptedKeyDef;
    }

}
