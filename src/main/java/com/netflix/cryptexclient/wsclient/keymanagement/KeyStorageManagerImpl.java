/*
 * Keeps keys fetched from the remote service in two in-memory indexes, one by key set name and
 * version and one by key id, and answers whether an operation may run locally from the cached
 * key's local-usage flag. Each lookup checks the cache first; on a miss it takes one static lock,
 * checks again and asks the server, and updateKeyStorage files the result into whichever indexes
 * its name and id allow. A cached key that is expired is still returned, while a single background
 * thread tries to refetch it and drops the old entry only once it is older than the expired-key
 * TTL. Counters and timers record lookups, server attempts and failures.
 */
package com.netflix.cryptexclient.wsclient.keymanagement;

import com.netflix.config.FastProperty;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.Constants;
import com.netflix.cryptexclient.EncryptionEnvelopeProperty;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.IKeySet;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelope;
import com.netflix.cryptexclient.common.envelope.EncryptionEnvelopeInfo;
import com.netflix.cryptexclient.common.envelope.InvalidEnvelopeException;
import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.cryptexclient.core.IAccessControlEnforcer;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.keys.KeyRetrievalUtil;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.remote.RestClientHandler;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.Stopwatch;

import java.sql.Timestamp;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

/**
 * Both indexes hold the same WSLocalKey objects, so a key stored with a name and an id is found
 * either way.
 */
public class KeyStorageManagerImpl implements IKeyStorageManager {

    private static final ILog logger = LogManager.getLogger(KeyStorageManagerImpl.class);
    public static final String KEY_RETRIEVAL_COUNTER_NAME = "CryptexClient.KeyStorageManager.KeyRetrieval";
    public static final String WSLOCAL_KEY_SERVER_ATTEMPT_COUNTER_NAME = "CryptexClient.KeyStorageManager.ServerAttempt";
    public static final String LOCALKEY_RETRIEVAL_ERROR = "CryptexClient.localKeyRetrieval.error.";
    /**
     * Read afresh by each call to shouldRemoveExpiredKey, so an expired key whose refresh fails
     * stays in use until this many milliseconds have passed since it was retrieved.
     */
    public static final FastProperty.IntProperty EXPIRED_KEY_TTL = new FastProperty.IntProperty(
            "com.netflix.cryptexclient.expired.key.ttl.millis",
            Constants.DEFAULT_EXPIRED_KEY_TTL_MILLIS);

    /**
     * Consist of local key storage per name based lookup
     */
    private final ConcurrentMap<String, ConcurrentNavigableMap<Integer, WSLocalKey>> localKeyStorageByKeySet = new ConcurrentHashMap<String, ConcurrentNavigableMap<Integer, WSLocalKey>>();

    /**
     * Consist of local key storage per key-id based lookup
     */

    private final ConcurrentMap<Integer, WSLocalKey> localKeyStorageByKeyId = new ConcurrentHashMap<Integer, WSLocalKey>();

    /**
     * Runs refresh tasks one at a time in the order they were submitted; several hits on the same
     * expired key queue several tasks, which is why each task checks the cache again before
     * calling the server.
     */
    private final ExecutorService keyUpdater = Executors.newSingleThreadScheduledExecutor();

    /**
     * For thread safe running of key retrieval from server
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Consulted only by clear, to refuse it in production mode.
     */
    private final IAccessControlEnforcer accessControlEnforcer;

    /**
     * Supplies the low-sensitivity adapter used for every server call made here.
     */
    private final RestClientHandler restClientHandler;

    public KeyStorageManagerImpl(IAccessControlEnforcer accessControlEnforcer,
                                 RestClientHandler restClientHandler) {
        this.accessControlEnforcer = accessControlEnforcer;
        this.restClientHandler = restClientHandler;
    }

    /**
     * Reads only the cache and never calls the server; a given version must match exactly, while a
     * null version means the highest stored version.
     */
    private WSLocalKey getWSLocalKey(IKeySet keySet, Integer keyVersion) {
        String keySetName = keySet.name();
        if (keyVersion != null) {
            Map<Integer, WSLocalKey> keys = localKeyStorageByKeySet.get(keySetName);
            if (keys == null) {
                return null;
            }
            return keys.get(keyVersion);
        } else {
            return getLatestKey(keySetName);
        }
    }

    /**
     * The per-set map is a skip list sorted by version, so lastEntry is the newest: with versions
     * 1, 2 and 5 stored, version 5 is returned. The result is null when the set was never stored
     * or all its versions were removed.
     */
    private WSLocalKey getLatestKey(String keySet) {
        NavigableMap<Integer, WSLocalKey> keys = localKeyStorageByKeySet.get(keySet);
        if (keys == null) {
            return null;
        }
        Map.Entry<Integer, WSLocalKey> entry = keys.lastEntry();
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    /**
     * Fetches from the server if needed; a key that still cannot be found raises
     * IllegalStateException instead of returning false.
     */
    @Override
    public boolean canEncryptLocally(KeySet keySet, Integer keyVersion) {
        return isLocalUsageAllowed(keySet, keyVersion);
    }

    /**
     * Shared by the encrypt and decrypt checks, since both depend only on the key's local-usage
     * flag.
     */
    private boolean isLocalUsageAllowed(KeySet keySet, Integer keyVersion) {
        if (keySet == null) {
            throw new NullPointerException("Argument keySet can't be null");
        }
        WSLocalKey key = retrieveWSLocalKey(keySet, keyVersion);
        if (key == null) {
            throw new IllegalStateException(String.format("No key with keySet %s and keyVersion %s is found. ", keySet,
                    keyVersion));
        }
        return key.isLocalUsageAllowed();
    }

    /**
     * Not part of the interface; canDecryptLocally(KeySet) reaches it with a null version, meaning
     * the latest key.
     */
    public boolean canDecryptLocally(KeySet keySet, Integer keyVersion) {
        return isLocalUsageAllowed(keySet, keyVersion);
    }

    @Override
    public boolean canDecryptLocally(Integer keyId) {
        // The type matters only on a cache miss, where it is passed to the server call and to
        // updateKeyStorage.
        WSLocalKey key = retrieveWSLocalKey(keyId, KeyType.ENCRYPTION_KEY);
        if (key == null) {
            throw new IllegalStateException(String.format("No key with keyId %s is found. ", keyId));
        }
        return key.isLocalUsageAllowed();
    }

    @Override
    public void clear() {
        // Only the two local indexes are emptied; a later lookup goes back to the server.
        if (accessControlEnforcer.isRunningInProductionMode()) {
            throw new UnsupportedOperationException("This method is not supported in production mode");
        }
        localKeyStorageByKeySet.clear();
        localKeyStorageByKeyId.clear();
    }

    /**
     * Fetches by set and version and stores the result under the set's local key type; a null
     * result is returned without being stored.
     */
    private WSLocalKey retrieveKeyFromServer(final IKeySet keySet, final Integer keyVersion) {
        try {
            DynamicCounter.increment(MonitorConfig.builder(
                    WSLOCAL_KEY_SERVER_ATTEMPT_COUNTER_NAME).withTag("keySet", keySet.getKeyName())
                    .withTag("keyVersion", keyVersion != null ? Integer.toString(keyVersion) : "null").build());
            WSLocalKey key = KeyRetrievalUtil.getInstance(restClientHandler.getAdapterForSensitivity(KeySensitivity.Low)).getWSLocalKeyByKeySet(keySet, keyVersion);
            if (key != null) {
                updateKeyStorage(key, keySet.getLocalKeyType());
            }
            return key;
        } catch (RuntimeException e) {
            DynamicCounter.increment(MonitorConfig.builder(LOCALKEY_RETRIEVAL_ERROR).withTag("keySet", keySet.getKeyName())
                    .withTag("keyVersion", keyVersion != null ? Integer.toString(keyVersion) : "null").build());
            throw e;
        }
    }

    /**
     * Same flow as the set-based fetch, tagged by key id and stored under the given type.
     */
    private WSLocalKey retrieveKeyFromServer(int keyId, KeyType type) {
        try {
            DynamicCounter.increment(MonitorConfig.builder(
                    WSLOCAL_KEY_SERVER_ATTEMPT_COUNTER_NAME)
                    .withTag("keyId", Integer.toString(keyId))
                    .build());
            WSLocalKey key = KeyRetrievalUtil.getInstance(restClientHandler.getAdapterForSensitivity(KeySensitivity.Low)).getWSLocalKeyByKeyId(keyId, type);
            if (key != null) {
                updateKeyStorage(key, type);
            }
            return key;
        } catch (RuntimeException e) {
            DynamicCounter.increment(MonitorConfig.builder(LOCALKEY_RETRIEVAL_ERROR)
                    .withTag("keyId", Integer.toString(keyId)).build());
            throw e;
        }
    }

    /**
     * Tries the cache, then the server; the stopwatch is stopped in the finally block so failed
     * lookups are timed too.
     */
    @Override
    public WSLocalKey retrieveWSLocalKey(final IKeySet keySet, final Integer keyVersion) {
        DynamicCounter.increment(MonitorConfig.builder(KEY_RETRIEVAL_COUNTER_NAME).withTag("keySet", keySet.getKeyName()).
                withTag("keyVersion", keyVersion != null ? Integer.toString(keyVersion) : "null").build());

        String cleanKeyVersion = keyVersion == null ? "null" : Integer.toString(keyVersion);
        Stopwatch stopwatch = DynamicTimer.start(
                new MonitorConfig.Builder("CryptexClient").
                        withTag("keySet", keySet.getKeyName()).
                        withTag("keyVersion", cleanKeyVersion.toString()).
                        withTag("op", "retrieveLocalKey").
                        build(), TimeUnit.MICROSECONDS);

        WSLocalKey key = null;
        try {
            key = getWSLocalKey(keySet, keyVersion);
            if (key == null) {
                // The lock is static, so all instances make at most one server fetch at a time;
                // the second check stops a thread that waited on the lock from fetching a key the
                // first thread has just stored.
                lock.lock();
                try {
                    key = getWSLocalKey(keySet, keyVersion);
                    if (key == null) {
                        key = retrieveKeyFromServer(keySet, keyVersion);
                    }
                } finally {
                    lock.unlock();
                }
            } else if (key != null && key.isEncryptionKeyExpired()) {
                keyUpdater.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Re-read because an earlier task in the queue may already have stored a
                        // fresh key, in which case nothing is done.
                        WSLocalKey key = getWSLocalKey(keySet, keyVersion);
                        if (key == null || key.isEncryptionKeyExpired()) {
                            WSLocalKey newKey = null;
                            // A failed fetch is logged but not thrown, since no caller waits on
                            // this task.
                            try {
                                newKey = retrieveKeyFromServer(keySet, keyVersion);
                            } catch (Exception e) {
                                logger.warnf(
                                        "Unable to retrieve encryption key for key set %s and version %s: %s. Reusing the old key. ",
                                        keySet, keyVersion, e.getMessage());
                                if (logger.isDebugEnabled()) {
                                    logger.debugf("exception stack trace", e);
                                }
                            }
                            // newKey is null after a failure or when the server returned no key; a
                            // successful fetch has already replaced the entry through
                            // updateKeyStorage.
                            if (newKey == null) {
                                // Example: with a TTL of one hour and a key retrieved two hours
                                // ago, the entry is removed and the next lookup of that version
                                // fetches synchronously under the lock.
                                if (shouldRemoveExpiredKey(key)) {
                                    ConcurrentNavigableMap<Integer, WSLocalKey> keys = localKeyStorageByKeySet.get(keySet.name());
                                    if (keys != null) {
                                        // Removes only this version from the set's map; the key-id
                                        // index keeps its entry.
                                        keys.remove(key.getKeyVersion());
                                    }
                                }
                            }
                        }
                    }

                });
            }
        } finally {
            stopwatch.stop();
        }
        return key;
    }

    /**
     * A null key, as when the cache was cleared before the task ran, is never removed.
     */
    private boolean shouldRemoveExpiredKey(WSLocalKey key) {
        //a stored key always has its retrieved timestamp set
        if (key == null) {
            return false;
        }
        long keyTime = key.getRetrievedTimestamp().getTime();
        // Age is now minus retrieval time: retrieved 4000 ms ago with a TTL of 3000 gives 4000 >
        // 3000, so true; exactly equal gives false.
        return System.currentTimeMillis() - keyTime > EXPIRED_KEY_TTL.get();
    }

    /**
     * Same cache, lock and background refresh scheme as the set-based lookup, keyed only on the
     * key-id index.
     */
    @Override
    public WSLocalKey retrieveWSLocalKey(final int keyId, KeyType type) {
        DynamicCounter.increment(MonitorConfig.builder(KEY_RETRIEVAL_COUNTER_NAME).withTag("keyId", Integer.toString(keyId)).build());

        Stopwatch stopwatch = DynamicTimer.start(
                new MonitorConfig.Builder("CryptexClient").
                        withTag("keyId", Integer.toString(keyId)).
                        build(), TimeUnit.MICROSECONDS);

        WSLocalKey key = null;
        try {
            key = localKeyStorageByKeyId.get(keyId);
            if (key == null) {
                lock.lock();
                try {
                    key = localKeyStorageByKeyId.get(keyId);
                    if (key == null) {
                        key = retrieveKeyFromServer(keyId, type);
                    }
                } finally {
                    lock.unlock();
                }
            } else if (key != null && key.isEncryptionKeyExpired()) {
                // The task re-reads the id index for the same reason as the set-based refresh, and
                // on failure past the TTL removes the id entry alone.
                keyUpdater.execute(new Runnable() {

                    @Override
                    public void run() {
                        WSLocalKey key = localKeyStorageByKeyId.get(keyId);
                        if (key == null || key.isEncryptionKeyExpired()) {
                            WSLocalKey newKey = null;
                            try {
                                newKey = retrieveKeyFromServer(keyId, type);
                            } catch (Exception e) {
                                logger.warnf("Unable to retrieve encryption key for keyId %d: %s. Reusing the old key. ", keyId, e.getMessage());
                                if (logger.isDebugEnabled()) {
                                    logger.debugf("exception stack trace", e);
                                }
                            }
                            if (newKey == null) {
                                if (shouldRemoveExpiredKey(key)) {
                                    localKeyStorageByKeyId.remove(keyId);
                                }
                            }
                        }
                    }

                });
            }
        } finally {
            stopwatch.stop();
        }

        return key;
    }

    /**
     * Stamps the key, registers it with the in-memory key manager when it can be used locally or
     * is an asymmetric key pair, and then indexes it.
     */
    private void updateKeyStorage(WSLocalKey localKey, KeyType type) {
        if (localKey == null) {
            throw new NullPointerException("Argument localKey can't be null");
        }

        // The timestamp is set here, which is what lets shouldRemoveExpiredKey read it without a
        // null check on stored keys.
        localKey.setRetrievedTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
        // Asymmetric key pairs are registered even when local usage is not allowed.
        if (localKey.isLocalUsageAllowed() || type == KeyType.ASYMMETRIC_KEY_PAIR) {
            InMemoryKeyManagerImpl.getInstance().
                    updateKeyInfoUsingB64KeySpec(type,
                            localKey.getKeySetName(),
                            localKey.getKeyId(),
                            localKey.getKeyVersion(),
                            localKey.getB64SecretKey(),
                            KeySensitivity.valueOf(localKey.getSensitivityLevel()));
        }
        if (!StringUtils.isEmpty(localKey.getKeySetName())) {
            // putIfAbsent followed by get makes concurrent writers for a new set share one map;
            // storing an existing version replaces the older entry.
            localKeyStorageByKeySet.putIfAbsent(localKey.getKeySetName(),
                    new ConcurrentSkipListMap<Integer, WSLocalKey>());
            localKeyStorageByKeySet.get(localKey.getKeySetName()).
                    put(localKey.getKeyVersion(), localKey);
        }
        // A key with no id is reachable only by set name, and one with an empty set name only by
        // id.
        if (localKey.getKeyId() != null) {
            localKeyStorageByKeyId.put(localKey.getKeyId(), localKey);
        }
    }

    @Override
    public boolean canEncryptLocally(KeySet keySet) {
        // A null version makes the check use the latest stored version, fetching from the server
        // on a miss.
        return canEncryptLocally(keySet, null);
    }

    @Override
    public boolean canDecryptLocally(KeySet keySet) {
        return canDecryptLocally(keySet, null);
    }

    /**
     * Unlike retrieveWSLocalKey, this reads only the cache and may return null without contacting
     * the server.
     */
    @Override
    public WSLocalKey getWSLocalKey(IKeySet keySet) {
        return getLatestKey(keySet.name());
    }

    /**
     * Uses the latest version of the set; a missing key raises IllegalStateException.
     */
    @Override
    public boolean canSignLocally(AsymmetricKeySet keySet) {
        WSLocalKey key = retrieveWSLocalKey(keySet, null);
        if (key == null) {
            throw new IllegalStateException(String.format("No key with keySet %s", keySet));
        }
        return key.isLocalUsageAllowed();
    }

    @Override
    public boolean canDecryptLocally(AsymmetricKeySet keySet) {
        WSLocalKey key = retrieveWSLocalKey(keySet, null);
        if (key == null) {
            throw new IllegalStateException(String.format("No key with keySet %s", keySet));
        }
        return key.isLocalUsageAllowed();
    }

    @Override
    public boolean canCreateMacLocally(MacKeySet macKey) {
        // Creating and verifying a MAC share one rule, the key's local-usage flag.
        return canVerifyMacLocally(macKey);
    }

    @Override
    public boolean canVerifyMacLocally(MacKeySet macKeySet) {
        WSLocalKey key = retrieveWSLocalKey(macKeySet, null);
        if (key == null) {
            throw new IllegalStateException(String.format("No key with keySet %s", macKeySet));
        }
        return key.isLocalUsageAllowed();
    }

    @Override
    public WSLocalKey retrieveWSLocalKey(MacKeySet keySet) {
        return retrieveWSLocalKey(keySet, null);
    }

    @Override
    public EncryptionEnvelopeProperty getEncryptionEnvelope(String b64Ciphertext) {
        try {
            EncryptionEnvelopeInfo envInfo = EncryptionEnvelope.decode(CryptexB64.decodeToByteArray(b64Ciphertext),
                    CipherSpecManager.getInstance());
            Properties encryptionEvelopeResp = new Properties();
            // Only the key set name comes from the cached key; version, key id and key version are
            // read from the envelope itself.
            WSLocalKey keyInfo = localKeyStorageByKeyId.get(envInfo.getKeyIdAsInt());
            if (keyInfo == null) {
                logger.debugf("No locally available information for cipher envelope, asking server: %s", b64Ciphertext);
                // The server answer is returned as is and nothing is added to the cache.
                return KeyRetrievalUtil.getInstance(restClientHandler.getAdapterForSensitivity(KeySensitivity.Low)).getEncryptionEnvelopeFromServer(
                        b64Ciphertext);
            } else {
                logger.debugf("Returning locally avaliable information for cipher envelope: %s", b64Ciphertext);
                encryptionEvelopeResp.put("version",
                        Integer.valueOf(envInfo.getVersionAsShort()).toString());
                encryptionEvelopeResp.put("keyId",
                        Integer.toString(envInfo.getKeyIdAsInt()));
                encryptionEvelopeResp.put("keySetName", keyInfo.getKeySetName());
                encryptionEvelopeResp.put("keyVersion",
                        Integer.toString(envInfo.getKeyVersionAsInt()));
                // An id unknown to the cipher spec manager raises GeneralCryptexException, which
                // the general catch below then wraps.
                CipherSpec cipherSpec = CipherSpecManager.getInstance().
                        getCipherSpec(envInfo.getCipherSpecIdAsInt());
                if (cipherSpec == null) {
                    throw new GeneralCryptexException("Unknown cipher spec id: "
                            + envInfo.getCipherSpecIdAsInt());
                }
                encryptionEvelopeResp.put("cipherSpecName",
                        cipherSpec.getCipherSpecName());
                return new EncryptionEnvelopeProperty(encryptionEvelopeResp);
            }
        } catch (InvalidEnvelopeException iee) {
            logger.errorf("Error parsing ciphertext [%s]", b64Ciphertext);
            throw iee;
        } catch (Exception e) {
            logger.errorf("Error parsing ciphertext [%s]", b64Ciphertext);
            throw new InvalidCipherTextException("Unable to parse cipher text to an envelope: " + e.getMessage(), e);
        }
    }

    /**
     * Exposes the handler passed in at construction.
     */
    @Override
    public RestClientHandler getRestClientHandler() {
        return restClientHandler;
    }

}
