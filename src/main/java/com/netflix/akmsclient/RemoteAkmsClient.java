/*
 * Keeps one AWS key per account in memory. It downloads the key through AkmsKeyRetriever once in
 * init, then again on a fixed-delay background schedule. A downloaded key that differs from the
 * cached one (or every key when the always-refresh property is on) must pass every registered
 * validator. Only then are callbacks told about it and does it replace the cached key. A validator
 * rejection leaves the old key in place and reports the failure to the server. getAwsKey returns
 * null until a key is loaded by init or a refresh, or set directly, and registering a validator
 * immediately re-checks the cached key.
 */
package com.netflix.akmsclient;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.netflix.akmsclient.awskey.common.AWSKey;
import com.netflix.akmsclient.awskey.common.AkmsKeyRetriever;
import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

public class RemoteAkmsClient implements AkmsClient {
    /**
     * Delay between background refreshes; the default of 600000 ms is ten minutes. It is read once
     * in init, so later property changes do not alter a running schedule.
     */
    private static final FastProperty.IntProperty AWS_KEY_REFRESH_INTERVAL_MILLIS = new FastProperty.IntProperty("com.netflix.akmsclient.key.refresh.interval.millis", 600000);
    /**
     * When true, every downloaded key goes through validation and callbacks even if it equals the
     * cached one.
     */
    private static final FastProperty.BooleanProperty ALWAYS_SET_KEY = new FastProperty.BooleanProperty("com.netflix.akmsclient.key.always.refresh", false);
    private static final ILog LOGGER = LogManager.getLogger(RemoteAkmsClient.class);

    /**
     * Holds the validated key shared by caller threads and the refresh thread; null before the
     * first load, after clearKey, or after a newly registered validator rejects it.
     */
    private AtomicReference<AWSKey> currentKey = new AtomicReference<AWSKey>();

    private AkmsKeyRetriever keyRetriever;

    /**
     * Copy-on-write lists let the refresh thread iterate while other threads register or clear
     * entries without locking.
     */
    private List<AkmsKeyValidator> validators = new CopyOnWriteArrayList<AkmsClient.AkmsKeyValidator>();

    private List<AkmsKeyCallback> callbacks = new CopyOnWriteArrayList<AkmsClient.AkmsKeyCallback>();

    /**
     * Volatile, so the unsynchronized fast-path check in init sees the write made inside the
     * synchronized block by another thread.
     */
    private volatile boolean initialized = false;

    private final String accountName;

    public RemoteAkmsClient(final String accountName) throws AkmsException {
        Preconditions.checkNotNull(accountName, "The argument 'accountName' can't be null. ");
        Preconditions.checkArgument(!StringUtils.isEmpty(accountName), "The argument 'accountName' can't be empty. ");
        this.accountName = accountName;
        this.keyRetriever = new AkmsKeyRetriever(KeyRetrievalRestClientFactory.getRestClient(accountName));
    }

    @Override
    public void init() throws AkmsException {

        // Unsynchronized check for single initialization
        if (initialized) {
            return;
        }

        synchronized (this) {
            // Check single initialization synchronized
            if (initialized) {
                return;
            }

            // Download the key and refresh any derived resources immediately when the
            // client is initialized.
            try {
                // A failure here is rethrown as an unchecked IllegalStateException, so initialized
                // stays false and a later init call retries from the start.
                this.refreshKey(accountName);
                LOGGER.infof("Loaded the AWS key for the account %s. ", accountName);
            } catch (Exception e) {
                throw new IllegalStateException(String.format("Failed to get the AWS key for account %s:%s.", accountName, e.getMessage()), e);
            }



            final long interval = AWS_KEY_REFRESH_INTERVAL_MILLIS.get();
            LOGGER.infof("refresh interval to be %s milliseconds", interval);
            ThreadFactory awsRefreshFactory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "AWS_Refresh_Thread_"+accountName);
                    // Daemon thread, so the refresh schedule alone does not keep the JVM alive.
                    t.setDaemon(true);
                    return t;
                }
            };
            // A single thread means runs never overlap, and the first scheduled run comes one
            // interval after init because init has just loaded the key.
            final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, awsRefreshFactory);

            Runnable refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Errors are only logged, because with scheduleWithFixedDelay an exception
                        // escaping run would suppress all later runs.
                        RemoteAkmsClient.this.refreshKey(accountName);
                    } catch (Exception e) {
                        LOGGER.warnf("Failed to refresh key cache for account %s: %s.", accountName, e.getMessage());
                        LOGGER.debugf("Stack traces for failing to refresh key of the account %s: ", e, accountName);
                    }
                }
            };

            // Refresh the key periodically with a fixed delay between runs.
            scheduler.scheduleWithFixedDelay(refreshRunnable, interval, interval, TimeUnit.MILLISECONDS);

            // On JVM exit the hook shuts the executor down, so no further periodic refresh starts.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    LOGGER.infof("Stopping the thread that refreshes key for account %s. ", accountName);
                    scheduler.shutdown();

                }
            }));

            // Set last, so the flag becomes true only after the key is loaded and the schedule
            // exists.
            initialized = true;
        }
    }

    @Override
    public String getAccountName() {
        return accountName;
    }

    /**
     * Public, so callers can refresh outside the schedule; it takes no lock of its own.
     */
    public void refreshKey(final String accountName) throws AkmsException {

        final AWSKey candidateKey = downloadNewKey(accountName);
        AWSKey oldKey = currentKey.get();
        // Example: with cached key K1 and always-refresh off, downloading K1 again does nothing.
        // Downloading K2 runs validators, then callbacks, then swaps the cache.
        if ((oldKey == null) || ALWAYS_SET_KEY.get() || (!oldKey.equals(candidateKey))) {
            LOGGER.infof("Attempting to validate new candidate AWS key: %s : %s", candidateKey.getAccountName(), candidateKey.getHashedAccessKey());

            // If the validation fails, then an exception is thrown. In this case, the current key remain the same and
            // no callbacks will be called.
            notifyValidators(candidateKey);
            LOGGER.info("New candidate AWS key is validated");
            // Callbacks run before the swap, so a callback calling getAwsKey still sees the
            // previous key.
            notifyCallbacks(candidateKey);
            currentKey.set(candidateKey);
            AkmsClientCounter.KEY_REFRESHED.increment(accountName, candidateKey.getHashedAccessKey());

            LOGGER.infof("The AWS key for the account %s is refreshed. ", accountName);
        }
    }

    /**
     * Returns a non-null key or throws AkmsException. Every failure path increments the
     * retrieval-failed counter, and any non-Akms throwable is wrapped.
     */
    private AWSKey downloadNewKey(final String accountName) throws AkmsException {
        // Both tracers start together, and the finally block logs only one: failure when no key
        // came back (including on exceptions), success otherwise.
        Tracer success = AkmsClientTracer.KEY_RETRIEVAL_SUCCESS.startMicroTracer(accountName);
        Tracer failure = AkmsClientTracer.KEY_RETRIEVAL_FAILURE.startMicroTracer(accountName);

        AWSKey newKey = null;
        try {
            AkmsClientCounter.AKMS_SERVER_POLLED.increment(accountName);
            newKey = keyRetriever.getAwsKey(accountName);
        } catch (AkmsException up) {
            AkmsClientCounter.KEY_RETRIEVAL_FAILED.increment(accountName);
            throw up;
        } catch (Throwable t) {
            AkmsClientCounter.KEY_RETRIEVAL_FAILED.increment(accountName);
            throw new AkmsException(String.format("Failed to download the AWS key for account %s: %s", accountName, t.getMessage()), t);
        } finally {
            if (newKey == null) {
                success.stopTracer();
                failure.stopAndLogTracer();
            } else {
                failure.stopTracer();
                success.stopAndLogTracer();
            }
        }

        // Reached only if the retriever returned null without throwing; the finally block has
        // already logged the failure tracer.
        if (newKey == null) {
            AkmsClientCounter.KEY_RETRIEVAL_FAILED.increment(accountName);
            throw new AkmsException(String.format("Retrieved key for account %s has null content: %s ", accountName, newKey));
        }

        AkmsClientCounter.KEY_RETRIEVED.increment(accountName, newKey.getHashedAccessKey());

        return newKey;
    }

    /**
     * Each callback's error is logged and skipped, so later callbacks still run and refreshKey
     * still installs the key.
     */
    private void notifyCallbacks(final AWSKey pair) {
        Tracer tracer = AkmsClientTracer.KEY_NOTIFICATION.startMicroTracer(pair.getAccountName());

        for (AkmsKeyCallback callback : callbacks) {
            try {
                callback.onChange(pair);
            } catch (Throwable t) {
                // Do not let one bad callback ruin everything
                LOGGER.warn(String.format("Error when calling the call back %s on the key %s. ", callback, pair), t);
            }
        }

        tracer.stopAndLogTracer();
    }

    /**
     * Validators run in registration order. The first AkmsException stops the loop, reports the
     * key to the server and propagates, which makes refreshKey leave the cache unchanged. Any
     * other throwable is logged and the next validator still runs.
     */
    private void notifyValidators(final AWSKey pair) throws AkmsException {
        Tracer success = AkmsClientTracer.KEY_VALIDATION_SUCCESS.startMicroTracer(pair.getAccountName());
        Tracer failure = AkmsClientTracer.KEY_VALIDATION_FAILURE.startMicroTracer(pair.getAccountName());

        boolean failed = false;
        try {
            for (AkmsKeyValidator validator : validators) {
                try {
                    validator.validate(pair);
                } catch (AkmsException up) {

                    AkmsClientCounter.KEY_VALIDATION_FAILED.increment(pair.getAccountName(), pair.getHashedAccessKey());
                    failed = true;

                    // Notify the server that the key has failed to pass validation.
                    this.keyRetriever.reportKeyFailure(pair.getAccountName(),
                            String.format("The key %s failed validator %s: %s", pair.toHashedDescription(), validator, up.getMessage()));

                    throw up;
                } catch (Throwable t) {
                    failed = false;
                    LOGGER.warnf("Unexpected error when validating the key %s: %s. ", pair, t.getMessage());
                }
            }
        } finally {
            if(failed){
                success.stopTracer();
                failure.stopAndLogTracer();
            } else {
                failure.stopTracer();
                success.stopAndLogTracer();
            }
        }

    }

    @Override
    public void registerCallback(final AkmsKeyCallback callback) {
        Preconditions.checkNotNull(callback, "Can't register a null callback. ");
        this.callbacks.add(callback);
    }

    @Override
    public AWSKey getAwsKey() {
        return this.currentKey.get();
    }

    @Override
    public void registerValidator(final AkmsKeyValidator validator) throws AkmsException {
        Preconditions.checkNotNull(validator, "Can't add a null validator");
        // The validator is added before the check, so it stays registered even when it rejects the
        // current key.
        this.validators.add(validator);

        // Try out the newly added validator on the current key, if the current key exists
        if (this.currentKey.get() != null) {
            try {
                validator.validate(this.currentKey.get());
            } catch (AkmsException up) {
                AWSKey oldKey = currentKey.get();
                // Dropping the key makes getAwsKey return null until the next refresh. That
                // refresh treats any download as new and validates it with every registered
                // validator, this one included.
                currentKey.set(null);

                String errorMessage = String
                        .format("The added validator %s failed to validate the key for account %s. The key %s is removed: %s",
                                validator, this.accountName, oldKey.toHashedDescription(), up.getMessage());
                LOGGER.error(errorMessage);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.error("Detailed stack trace: ", up);
                }
                this.keyRetriever.reportKeyFailure(accountName, errorMessage);

                throw up;
            }
        }
    }

    /**
     * Sets the cached key directly, skipping download, validators and callbacks.
     */
    void clearKey() {
        this.currentKey.set(null);
    }

    /**
     * Builds the key from raw parts with no validation and no callbacks.
     */
    void forceSetKey(final String name, final String accessID, final String secretKey) {
        this.currentKey.set(new AWSKey(name, accessID, secretKey));
    }

    @Override
    public List<AkmsKeyValidator> clearValidators() {
        // The snapshot is taken before clearing, so the caller gets the removed entries as an
        // immutable list.
        List<AkmsKeyValidator> removed = ImmutableList.copyOf(validators);
        validators.clear();
        return removed;
    }

    @Override
    public List<AkmsKeyCallback> clearCallbacks() {
        List<AkmsKeyCallback> removed = ImmutableList.copyOf(callbacks);
        callbacks.clear();
        return removed;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Shows only the sizes of the validator and callback lists, not their entries.
        builder.append("RemoteAkmsClient [accountName=").append(accountName).append(", callbacks.size() =").append(callbacks.size())
                .append(", currentKey=").append(currentKey).append(", initialized=").append(initialized)
                .append(", keyLoader=").append(keyRetriever).append(", validators.size() =").append(validators.size()).append("]");
        return builder.toString();
    }
}
