/*
 * Keeps one topic's data in step with a dynamic string property whose value is a serialized data
 * pointer. The constructor schedules an update for the property's current pointer, or, in
 * time-machine mode, for the latest announcement made at or before the policy's goback time. Each
 * update is a Task run on the download thread pool after a delay computed from its reason and
 * retry index. The task takes updateLock, skips itself if its version is no longer the last
 * notified one, downloads through the repository and hands the entry to the consumer. Failures
 * schedule new tasks with a higher retry index, a backoff delay or an older announced version.
 * Monitor state kept by the base class is written under monitorLock, and waitInitUpdate blocks on
 * isInitUpdateDoneLock until the first update returns normally.
 */
package com.netflix.hermes.subscriber;

import com.google.common.collect.Lists;
import com.google.inject.Provider;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.FastProperty;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.DataPointerManager;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.DataConsumeException;
import com.netflix.hermes.exception.DataRefreshException;
import com.netflix.hermes.exception.DirectoryEntryNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.SubscribeException;
import com.netflix.hermes.monitoring.HermesDiagnosticsEvent;
import com.netflix.hermes.repository.AnnounceLogStore;
import com.netflix.hermes.repository.GetOption;
import com.netflix.hermes.repository.RepositoryFactory;
import com.netflix.hermes.util.TimeUtil;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * FastPropertySubscription handles registering for notifications from properties and downloading and consuming contents
 * associated with those properties.
 * 
 */
final class FastPropertySubscription extends Subscription {

    /** logger */
    private static final ILog logger = LogManager.getLogger(FastPropertySubscription.class);

    /** topic associated with this subscription */
    private final String topic;

    /** consumer consume contents */
    private final Consumer consumer;

    /** subscription policy */
    private final SubscriptionPolicy policy;

    /** ThreadPoolManager to schedule thread for content downloading */
    private final ThreadPoolManager tpMgr;

    /** RepositoryFactory to build concrete repository implemenation */
    private final RepositoryFactory repoFactory;

    /** provider for AnnounceLogStore */
    private final Provider<AnnounceLogStore> announceLogStoreProvider;

    /** GetOption to get data */
    private final GetOption option;

    /** FastProperty to register notification from */
    private final FastProperty.StringProperty fastproperty;

    /**
     * lock so that only one update task works on the data at a time; contending tasks are rescheduled
     */
    private final ReentrantLock updateLock;

    /** serializes the scheduling of init, time machine and notified updates */
    private final Object notifyLock;

    /** to protect synchronized code segments that modifies monitor's internal states */
    private final Object monitorLock;

    /**
     * to track whether initUpdate is done.
     * */
    private final Object isInitUpdateDoneLock;

    /**
     * Flips from false to true at most once, in notifyInitUpdateIfApplicable, and is never reset
     * by this private field's only owner. waitInitUpdate reads it under isInitUpdateDoneLock.
     * consume also reads it, to allow falling back to an older version only before any update has
     * completed.
     */
    @GuardedBy("isInitUpdateDoneLock")
    private boolean isInitUpdateDone = false;

    /**
     * DynamicIntProperty so that we can change the diagonostics threshold on the fly
     */
    private final DynamicIntProperty diagonosticsThresholdProp = DynamicPropertyFactory.getInstance().getIntProperty(
            "hermes.diagonostics.threshold", 2000);

    /**
     * Constructor.
     */
    public FastPropertySubscription(final String topic, final Consumer consumer, final SubscriptionPolicy policy,
            final ThreadPoolManager tpMgr, final RepositoryFactory repoFactory,
            final Provider<AnnounceLogStore> announceLogStoreProvider) throws SubscribeException {
        // The base class receives the topic as well; this class keeps its own copy for logging,
        // the property key and announce log queries.
        super(topic);
        this.topic = topic;
        this.consumer = consumer;
        this.policy = policy;
        this.tpMgr = tpMgr;
        this.repoFactory = repoFactory;
        this.announceLogStoreProvider = announceLogStoreProvider;

        // Built once from the policy and reused for every repository get in download, so policy
        // options apply to all fetches, retries included.
        this.option = new GetOption(policy);

        // updateData only ever calls tryLock on this lock, so a pool thread never blocks waiting
        // for another update. A task that loses the race is rescheduled through
        // scheduleRetryForLockContention instead.
        this.updateLock = new ReentrantLock();
        // Lock order used throughout this class: notifyLock is taken before monitorLock or
        // isInitUpdateDoneLock and never while holding either. Pool threads hold updateLock while
        // taking monitorLock and isInitUpdateDoneLock.
        this.notifyLock = new Object();
        this.monitorLock = new Object();
        this.isInitUpdateDoneLock = new Object();

        // register property callback
        String propertyKey = "hermesns." + topic;

        // The key is "hermesns." followed by the topic, so topic "foo" reads "hermesns.foo", with
        // null as the default when the property is unset. Time-machine mode uses a plain property
        // with no change callback, so later announcements never schedule updates and the
        // subscription stays on the version that travelTimeMachine finds.
        if (policy.getFetchMode() == SubscriptionPolicy.FetchMode.timeMachine) {
            this.fastproperty = new FastProperty.StringProperty(propertyKey, null);
            // Must run after fastproperty is assigned, because scheduleTimeMachine reads the head
            // pointer through it. Its exceptions escape the constructor.
            scheduleTimeMachine();
        }
        else {
            // Overriding propertyChanged is what turns property updates into update tasks.
            // super.propertyChanged runs before scheduleNotifiedTask, and scheduleNotifiedTask
            // reads the value again through fastproperty.get rather than receiving it as an
            // argument.
            this.fastproperty = new FastProperty.StringProperty(propertyKey, null) {
                @Override
                protected void propertyChanged() {
                    logger.infof("property value changed for topic: %s", topic);
                    incrementNotifiedCounter();
                    super.propertyChanged();
                    scheduleNotifiedTask();
                }
            };

            // Called only after fastproperty is assigned, since scheduleInitUpdate reads the
            // current value through it. Unlike the time-machine path, it reports a null or
            // unparsable value through the error status rather than by throwing.
            scheduleInitUpdate();
        }
    }

    /**
     * Holds notifyLock for the whole sequence so it cannot interleave with other scheduling. It
     * parses the head pointer from the property, searches the announce log for an older pointer
     * and records that pointer's version as last notified. It then schedules a zero-delay
     * timeMachine task. A null property value is either tolerated or raised as
     * IllegalStateException, depending on the policy, and a failed search raises
     * IllegalArgumentException, so both abort the constructor.
     */
    private void scheduleTimeMachine() {
        synchronized (this.notifyLock) {
            logger.infof("scheduling time machine for topic: %s", this.topic);

            synchronized (this.monitorLock) {
                // The notified time set here is read back by getLastNotifiedTime when the task is
                // built, so it must be updated first.
                updateLastNotifiedTime();
                setStatus(SubscriptionStatus.started);
            }

            // Null when the property has no value, because the property was created with a null
            // default.
            String propertyValue = this.fastproperty.get();

            if (propertyValue == null) {
                String errorMsg = String
                        .format("initial property value is null for topic: %s. Here are possible reasons: (1) NetflixConfiguration.loadSimpleDBPropertiesConfig() is NOT executed before hermes subscription. (2) you have NOT announced or published any data to this topic yet. ",
                                this.topic);

                synchronized (this.monitorLock) {
                    setError(SubscriptionError.NullDataPointer);
                }

                // When the policy tolerates a null value, waiters in waitInitUpdate are released
                // at once, even though nothing has been downloaded or consumed.
                if (this.policy.suppressExceptionForNullAnnounceValue()) {
                    logger.warn(errorMsg);

                    notifyInitUpdateIfApplicable();
                }
                else {
                    logger.error(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
            }
            else {

                DataPointer headPointer = null;

                // If parsing fails, the error is recorded and headPointer stays null; the search
                // below still runs with it.
                try {
                    headPointer = DataPointerManager.getInstance().createDataPointer(propertyValue);
                    logger.infof("head pointer: %s", headPointer);
                }
                catch (Exception e) {
                    setError(SubscriptionError.IllFormattedDataPointer);
                    logger.errorf("failed to deserialize DataPointer: topic = %s, propertyValue = %s", e, this.topic,
                            propertyValue);
                }

                // travelTimeMachine returns null both when no scope contains the head pointer and
                // when the matching scope has no announcement old enough, and both cases fail
                // here.
                DataPointer timeMachinePointer = travelTimeMachine(headPointer);

                if (timeMachinePointer == null) {
                    String errorMsg = String
                            .format("time machine failed to travel for topic: %s. Please double check that you have published data before the specified time: %s",
                                    this.topic, TimeUtil.convertEpocToISO8601Date(this.policy.getGobackTime()));
                    logger.errorf(errorMsg);
                    throw new IllegalArgumentException(errorMsg);
                }

                // The last notified version must be set before scheduling, because
                // updateDataInternal drops any task whose notified version differs from it.
                synchronized (this.monitorLock) {
                    setLastNotifiedVersion(timeMachinePointer.getVersion());
                }

                // Retry index 0 and reason timeMachine give the task a zero delay in
                // computeScheduleDelay.
                Task task = new NotifiedVersionTask(TaskScheduleReason.timeMachine, getLastNotifiedTime(),
                        timeMachinePointer.getVersion(), 0, timeMachinePointer);
                scheduleTask(task);

                synchronized (this.monitorLock) {
                    setStatus(SubscriptionStatus.scheduled);
                }
            }
        }
    }

    /**
     * The scope map is keyed by scope. Each scope holds announcements keyed by announce time,
     * which is compared against the goback time. The first scope, in key order, with an
     * announcement equal to headPointer is the only one searched further. Its announcements are
     * walked newest first, and the first one with time at or before the goback time wins. Example:
     * announce times 100, 200 and 300 with goback 250 skip 300 and return the pointer announced at
     * 200. With goback 50, nothing qualifies and the method returns null.
     */
    private DataPointer travelTimeMachine(final DataPointer headPointer) {

        SortedMap<String, SortedMap<Long, JSONObject>> scopeMap = this.announceLogStoreProvider.get().getScopeMap(
                this.topic);

        logger.debugf("found %d scopes", scopeMap.size());

        for (Map.Entry<String, SortedMap<Long, JSONObject>> scopeEntry : scopeMap.entrySet()) {
            logger.infof("matching scope: %s", scopeEntry.getKey());
            boolean matched = false;

            for (Map.Entry<Long, JSONObject> announceEntry : scopeEntry.getValue().entrySet()) {
                // This uses the JSONObject overload of createDataPointer, while the property value
                // is parsed through the String overload. Equality with headPointer is decided by
                // DataPointer.equals.
                DataPointer pointer = DataPointerManager.getInstance().createDataPointer(announceEntry.getValue());
                if (pointer.equals(headPointer)) {
                    matched = true;
                    break;
                }
            }

            if (matched) {
                logger.infof("search matched scope in reverse order: %s", scopeEntry.getKey());
                // A copy ordered by Collections.reverseOrder makes iteration run from the newest
                // announce time to the oldest, so the first entry at or before the goback time is
                // the latest qualifying one.
                SortedMap<Long, JSONObject> reverseMap = new TreeMap<Long, JSONObject>(Collections.reverseOrder());
                reverseMap.putAll(scopeEntry.getValue());

                for (Map.Entry<Long, JSONObject> announceEntry : reverseMap.entrySet()) {
                    if (announceEntry.getKey().longValue() <= this.policy.getGobackTime()) {
                        logger.infof("found the time: announce time = %s, travel time = %s",
                                TimeUtil.convertEpocToISO8601Date(announceEntry.getKey().longValue()),
                                TimeUtil.convertEpocToISO8601Date(this.policy.getGobackTime()));
                        DataPointer timeMachinePointer = DataPointerManager.getInstance().createDataPointer(
                                announceEntry.getValue());
                        logger.infof("time machine pointer: %s", timeMachinePointer);
                        return timeMachinePointer;
                    }
                    else {
                        logger.debugf("skipped newer versions: announce time = %s, travel time = %s",
                                TimeUtil.convertEpocToISO8601Date(announceEntry.getKey().longValue()),
                                TimeUtil.convertEpocToISO8601Date(this.policy.getGobackTime()));
                    }
                }
                logger.errorf("there are no versions announce before %s for scope %s",
                        TimeUtil.convertEpocToISO8601Date(this.policy.getGobackTime()), scopeEntry.getKey());
                // Returning here ends the search after the first matching scope, even if another
                // scope might hold an older announcement.
                return null;
            }
        }
        return null;
    }

    /**
     * Schedules an initial update for property value retrieved from a given topic.
     */
    private void scheduleInitUpdate() {
        // Same locking and status steps as scheduleTimeMachine, but for the current pointer. A
        // null value that the policy does not tolerate is only recorded as NullDataPointer,
        // without throwing. In that case isInitUpdateDone stays false, so waitInitUpdate times out
        // unless a later property change leads to an update that returns normally.
        synchronized (this.notifyLock) {
            logger.infof("scheduling init update for topic: %s", this.topic);

            synchronized (this.monitorLock) {
                updateLastNotifiedTime();
                setStatus(SubscriptionStatus.started);
            }

            String propertyValue = this.fastproperty.get();

            if (propertyValue == null) {
                String errorMsg = String
                        .format("initial property value is null for topic: %s. Here are possible reasons: (1) NetflixConfiguration.loadSimpleDBPropertiesConfig() is NOT executed before hermes subscription. (2) you have NOT announced or published any data to this topic yet. ",
                                this.topic);

                if (this.policy.suppressExceptionForNullAnnounceValue()) {
                    logger.warn(errorMsg);

                    // Releases waiters even though no data exists yet. A later property change
                    // still schedules a normal notified update.
                    notifyInitUpdateIfApplicable();
                }
                else {
                    // the subscription is not restarted here; a later property change
                    // will still trigger the notified update
                    synchronized (this.monitorLock) {
                        setError(SubscriptionError.NullDataPointer);
                    }

                    logger.error(errorMsg);
                }
            }
            else {

                // If parsing fails, no task is scheduled and the status stays started. Only a
                // later property change can trigger an update then.
                try {
                    DataPointer dataPointer = DataPointerManager.getInstance().createDataPointer(propertyValue);

                    synchronized (this.monitorLock) {
                        // Recording the version is what lets this task pass the staleness check in
                        // updateDataInternal, unless a newer notification replaces it first.
                        setLastNotifiedVersion(dataPointer.getVersion());
                    }

                    Task task = new NotifiedVersionTask(TaskScheduleReason.initUpdate, getLastNotifiedTime(),
                            dataPointer.getVersion(), 0, dataPointer);
                    scheduleTask(task);

                    synchronized (this.monitorLock) {
                        setStatus(SubscriptionStatus.scheduled);
                    }
                }
                catch (Exception e) {
                    setError(SubscriptionError.IllFormattedDataPointer);
                    logger.errorf("failed to deserialize DataPointer: topic = %s, propertyValue = %s", e, this.topic,
                            propertyValue);
                }
            }
        }
    }

    /**
     * Schedules subscription update upon property notification.
     * */
    private void scheduleNotifiedTask() {
        // Called from the property change callback. Status becomes notified before parsing and
        // scheduled only after a task is queued. A null value records NullDataPointer but leaves
        // the last notified version unchanged, so a task already queued for the previous version
        // still passes the staleness check.
        synchronized (this.notifyLock) {
            logger.infof("scheduling notified update for topic: %s", this.topic);

            synchronized (this.monitorLock) {
                updateLastNotifiedTime();
                setStatus(SubscriptionStatus.notified);
            }

            String propertyValue = this.fastproperty.get();

            if (propertyValue == null) {
                setError(SubscriptionError.NullDataPointer);
                String errorMsg = String
                        .format("notified with null property value for topic: %s. Here are posssible reasons: (1) property is deleted. (2) NetflixConfiguration is shutdown. ",
                                this.topic);
                // probably property was deleted
                logger.warn(errorMsg);
            }
            else {
                try {
                    DataPointer dataPointer = DataPointerManager.getInstance().createDataPointer(propertyValue);

                    synchronized (this.monitorLock) {
                        // Overwriting the version here cancels older pending tasks. Example: a
                        // task for v1 waits out its stagger delay, v2 is then notified, and when
                        // the v1 task runs it sees last notified v2 and returns without
                        // downloading.
                        setLastNotifiedVersion(dataPointer.getVersion());
                    }

                    // Reason notifiedNewData may give this task a random stagger delay, depending
                    // on the pointer's repository type.
                    Task task = new NotifiedVersionTask(TaskScheduleReason.notifiedNewData, getLastNotifiedTime(),
                            dataPointer.getVersion(), 0, dataPointer);
                    scheduleTask(task);

                    synchronized (this.monitorLock) {
                        setStatus(SubscriptionStatus.scheduled);
                    }
                }
                catch (Exception e) {
                    setError(SubscriptionError.IllFormattedDataPointer);
                    logger.errorf("failed to deserialize DataPointer: topic = %s, propertyValue = %s", e, this.topic,
                            propertyValue);
                }
            }
        }
    }

    /**
     * Implements a task running on a separate thread that represents deferred or future jobs in checking for and
     * modifying internal states and data for a subscription.
     * */
    private interface Task extends Runnable {

        /**
         * The reason also selects the delay rule in computeScheduleDelay and controls whether lock
         * contention is retried.
         */
        public TaskScheduleReason getReason();

        /**
         * Captured from getLastNotifiedTime when the first task is built and copied unchanged into
         * every retry.
         */
        public String getNotifiedTime();

        /**
         * Compared against the last notified version before any work. Every retry, fallback
         * retries included, keeps the originally notified version even when the pointer is older.
         */
        public String getNotifiedVersion();

        /**
         * Zero for the first task. Each retry of any kind adds one, so lock-contention,
         * transient-consume and fallback retries all count against the repo-failure limit and
         * raise the backoff exponent.
         */
        public int getRetryIndex();

        /**
         * The pointer actually downloaded. For fallback tasks it is an older version than
         * getNotifiedVersion.
         */
        public DataPointer getDataPointer();

        /**
         * In milliseconds, fixed when the task is built, and handed to the pool by scheduleTask.
         */
        public long getScheduleDelay();

        /**
         * Each of the four retry hooks builds and schedules a new task rather than rerunning this
         * one. They are called from updateData, download and consume, while updateLock is still
         * held.
         */
        public void scheduleRetryForLockContention();

        public void scheduleRetryForRepoFailure();

        public void scheduleRetryForTransientConsumeFailure();

        public void scheduleRetryForPreviousVersion();
    }

    /**
     * Implements an abstract task in terms of properties and common methods that will be used by notified
     * version-related and previous version-related tasks.
     * */
    private abstract class UpdateTask implements Task {

        private final TaskScheduleReason reason;
        private final String notifiedTime;
        private final String notifiedVersion;
        private final int retryIndex;
        private final DataPointer dataPointer;
        /**
         * The delay is derived once from the reason, retry index and pointer and never recomputed.
         */
        private final long scheduleDelay;
        /**
         * Used in run to measure how long the task waited beyond its scheduled delay.
         */
        private final long createTime;

        /**
         * Constructor
         * 
         * @param reason - reason for scheduling
         * @param notifiedTime - time of notification
         * @param notifiedVersion - version of notification
         * @param retryIndex - index of retry, initUpdate and notifiedNewData are 0.
         * @param dataPointer - data pointer to fetch
         */
        public UpdateTask(final TaskScheduleReason reason, final String notifiedTime, final String notifiedVersion,
                final int retryIndex, final DataPointer dataPointer) {
            this.reason = reason;
            this.notifiedTime = notifiedTime;
            this.notifiedVersion = notifiedVersion;
            this.retryIndex = retryIndex;
            this.dataPointer = dataPointer;

            // computeScheduleDelay reads reason, retryIndex and dataPointer, so it must run after
            // those fields are assigned.
            this.scheduleDelay = computeScheduleDelay();
            this.createTime = System.currentTimeMillis();
        }

        /**
         * Computes scheduling delay for task under various scenarios, deterministically for retry tasks, and
         * probabilistically for new tasks.
         * */
        private long computeScheduleDelay() {
            // Delay is in milliseconds. The reasons timeMachine, initUpdate,
            // retryTransientConsumerFailure and retryPreviousVersionForBadData all run without
            // delay.
            long delay = 0;

            TaskScheduleReason reason = getReason();

            switch (reason) {
                case timeMachine:
                    delay = 0;
                    break;

                case initUpdate:
                    delay = 0;
                    break;

                // The stagger delay is uniform in [0, maxStaggerDelay) and applies only when the
                // repository type requires staggering; otherwise the delay stays 0. The policy's
                // max stagger delay must be positive, since Random.nextInt rejects a non-positive
                // bound.
                case notifiedNewData:

                    if (getDataPointer().getRepositoryType().requireStaggering()) {
                        // make it probabilistic to avoid burst and match the
                        // desired throughput
                        Random prng = new Random();
                        delay = prng.nextInt(FastPropertySubscription.this.policy.getMaxStaggerDelay());
                    }
                    break;

                // Retry index 1 gives 4000 ms, 2 gives 8000 ms, and any index of 6 or more gives
                // the ceiling of 2000 × 64 = 128000 ms.
                case retryLockContention:
                    // exponential backoff: 2000 ms times 2^retryIndex, with the exponent capped at 6
                    int backoffCap = this.retryIndex > 6 ? 6 : this.retryIndex;
                    long backoffTime = 2000;
                    delay = backoffTime * (long) (Math.pow(2, backoffCap));
                    break;

                // Delay is the policy's time unit times 2 raised to the smaller of the retry index
                // and the policy's upper bound. Example: unit 1000 ms, bound 3, retry index 5
                // gives 1000 × 2^3 = 8000 ms.
                case retryRepoFailure:

                    // exponential backoff bounded by the subscription policy
                    int backoffStep = getRetryIndex();
                    if (backoffStep > FastPropertySubscription.this.policy
                            .getExpoBackoffUpperBoundRetryWithRepoFailure()) {
                        backoffStep = FastPropertySubscription.this.policy
                                .getExpoBackoffUpperBoundRetryWithRepoFailure();
                    }

                    delay = FastPropertySubscription.this.policy.getExpoBackoffTimeUnitRetryWithRepoFailure()
                            * (long) Math.pow(2.0, backoffStep);
                    break;

                case retryTransientConsumerFailure:
                    delay = 0;
                    break;

                case retryPreviousVersionForBadData:
                    delay = 0;
                    break;

                default:
                    logger.warnf("unknown reason: topic = %s, reason = %s, retryIndex = %d", topic, getReason(),
                            getRetryIndex());
                    delay = 0;
                    break;
            }

            return delay;
        }

        /**
         * Returns string representation of instance.
         */
        @Override
        public String toString() {
            return String.format(
                    "reason = %s, notifiedTime = %s, notifiedVersion = %s, retryIndex = %d, dataPointer = %s",
                    this.reason.name(), this.notifiedTime, this.notifiedVersion, this.retryIndex, this.dataPointer);
        }

        /**
         * Runs the task.
         * */
        @Override
        public void run() {
            try {
                // Example: a task created at time t with a 500 ms delay that starts at t + 800
                // reports 300 ms of extra queueing. It is logged only if that exceeds the
                // diagnostics threshold.
                long totalWaitTime = System.currentTimeMillis() - this.createTime; // since the task was created
                long actualWaitTime = totalWaitTime - this.scheduleDelay; // beyond the scheduled delay

                captureDiagonosticsData(
                        this.dataPointer.getTopic(),
                        this.dataPointer.getVersion(),
                        "schedule",
                        actualWaitTime,
                        -1,
                        "success");

                // updateData throws DataRefreshException after the failing step has already
                // scheduled any retry, so the catch below only records and logs.
                updateData(UpdateTask.this);

            }
            catch (Throwable t) {
                // need to catch all throwables here to avoid unwinding the
                // thread

                try {
                    // The full stack trace becomes part of the subscription's monitor state, which
                    // waitInitUpdate includes in its timeout log. A later successful consume
                    // clears it.
                    String stackTrace = ExceptionUtils.getFullStackTrace(t);
                    synchronized (FastPropertySubscription.this.monitorLock) {
                        setStackTrace(stackTrace);
                    }
                }
                catch (Throwable t1) {
                    logger.error("failed to extract and set stack trace", t1);
                }

                // in case we missed capturing the stack trace
                logger.error(String.format("caught throwable while executing UpdateTask for topic %s with retryIndex %d",
                        topic, this.getRetryIndex()), t);
            }
        }

        @Override
        public TaskScheduleReason getReason() {
            return this.reason;
        }

        @Override
        public String getNotifiedTime() {
            return this.notifiedTime;
        }

        @Override
        public String getNotifiedVersion() {
            return this.notifiedVersion;
        }

        @Override
        public int getRetryIndex() {
            return this.retryIndex;
        }

        @Override
        public DataPointer getDataPointer() {
            return this.dataPointer;
        }

        @Override
        public long getScheduleDelay() {
            return this.scheduleDelay;
        }
    }

    /**
     * Implementation of {@link UpdateTask} for notified version.
     * */
    private class NotifiedVersionTask extends UpdateTask {

        /**
         * Constructor
         * 
         * @param reason - reason for scheduling
         * @param notifiedTime - time of notification
         * @param notifiedVersion - version of notification
         * @param retryIndex - index of retry, initUpdate and notifiedNewData are 0.
         * @param dataPointer - data pointer to fetch
         */
        public NotifiedVersionTask(final TaskScheduleReason reason, final String notifiedTime,
                final String notifiedVersion, final int retryIndex, final DataPointer dataPointer) {
            // Used for the first attempt of every schedule reason and for retries of the notified
            // pointer. Its previous-version retry switches to FallbackPreviousVersionTask.
            super(reason, notifiedTime, notifiedVersion, retryIndex, dataPointer);
        }

        /**
         * Returns string representation of {@link NotifiedVersionTask}.
         */
        @Override
        public String toString() {
            return String.format("NotifiedVersionTask (%s)", super.toString());
        }

        /**
         * Schedules a retry if lock contention is encountered. Backoff is exponential with a multiple of 2000 ms.
         * */
        @Override
        public void scheduleRetryForLockContention() {
            // Only initUpdate tasks drop out on contention. Every other reason, timeMachine
            // included, is rescheduled with reason retryLockContention.
            TaskScheduleReason reason = getReason();

            switch (reason) {

                case initUpdate:
                    logger.info("initUpdate: skip retry for lock contention. because contention means that there is another/newer task running already. In addition, initUpdate is always scheduled without delay. it will cause tight loop of re-schedulings.");
                    break;

                default:
                    logger.debugf("scheduling retry for lock contention: %s", toString());
                    // The retry keeps the notified time, version and pointer. If a newer version
                    // is notified before it runs, the staleness check cancels it.
                    Task task = new NotifiedVersionTask(TaskScheduleReason.retryLockContention, getNotifiedTime(),
                            getNotifiedVersion(), getRetryIndex() + 1, getDataPointer());
                    scheduleTask(task);
                    logger.infof("scheduled retry for lock contention: %s", task.toString());
                    break;
            }
        }

        /**
         * Schedules a retry if repo failure is encountered, up to the retry limit of the subscription policy. Backoff
         * is exponential, bounded by the subscription policy.
         * */
        @Override
        public void scheduleRetryForRepoFailure() {
            // Example with a limit of 3: tasks with retry index 0, 1 and 2 schedule another
            // attempt, and the task with index 3 stops. Because all retry kinds raise the same
            // index, earlier contention or consume retries reduce the repo-failure attempts left.
            int retryIndex = getRetryIndex();

            if (retryIndex < FastPropertySubscription.this.policy.getMaxRetryNumWithRepoFailure()) {
                logger.debugf("scheduling retry for repo failure: %s", toString());
                Task task = new NotifiedVersionTask(TaskScheduleReason.retryRepoFailure, getNotifiedTime(),
                        getNotifiedVersion(), retryIndex + 1, getDataPointer());
                scheduleTask(task);
                logger.infof("scheduled retry for repo failure: %s", task.toString());
            }
            else {
                logger.warnf("exhausted retry limit: %s", toString());
            }
        }

        /**
         * Schedules an immediate retry if consumer fails transiently.
         * */
        @Override
        public void scheduleRetryForTransientConsumeFailure() {
            // No limit is checked here. Every retrable consume failure schedules another
            // zero-delay attempt with the index raised by one.
            logger.debugf("scheduling retry for transient consumer failure: %s", toString());
            Task task = new NotifiedVersionTask(TaskScheduleReason.retryTransientConsumerFailure, getNotifiedTime(),
                    getNotifiedVersion(), getRetryIndex() + 1, getDataPointer());
            scheduleTask(task);
            logger.infof("scheduled retry for transient consumer failure: %s", task.toString());
        }

        /**
         * Schedules a retry with the most recent previous version if current version fails.
         * */
        @Override
        public void scheduleRetryForPreviousVersion() {
            // Starts a fallback chain at index 0, the newest version older than the notified one.
            // An unreadable announce log leads to a retry of the current pointer with reason
            // retryRepoFailure, scheduled without checking the retry limit. Any other failure,
            // such as the notified version missing from the log, is only logged, and no retry
            // follows.
            try {
                List<DataPointer> fallbackVersions = getFallbackVersions();

                if (fallbackVersions != null && !fallbackVersions.isEmpty()) {
                    logger.debugf("scheduling retry for previous version: %s", toString());
                    int fallbackIndex = 0;
                    Task task = new FallbackPreviousVersionTask(TaskScheduleReason.retryPreviousVersionForBadData,
                            getNotifiedTime(), getNotifiedVersion(), getRetryIndex() + 1, fallbackVersions.get(0),
                            fallbackVersions, fallbackIndex);
                    scheduleTask(task);
                    logger.infof("scheduled retry for previous version: %s", task.toString());
                }
                else {
                    logger.errorf("there is no old versions to fall back to: %s", toString());
                }
            }
            catch (RepositoryReadException e) {
                // we couldn't read the announce log, so give the current version
                // another try
                logger.errorf("failed to retrieve fallback versions: %s", e, toString());

                // schedule a retry for current version
                logger.debugf("scheduling retry for current version: %s", toString());
                Task task = new NotifiedVersionTask(TaskScheduleReason.retryRepoFailure, getNotifiedTime(),
                        getNotifiedVersion(), getRetryIndex() + 1, getDataPointer());
                scheduleTask(task);
                logger.infof("scheduled retry for current version: %s", task.toString());
            }
            catch (Throwable t) {
                logger.errorf("failed to find fallback versions: %s", t, toString());
            }
        }

        /**
         * Gets fallback versions to schedule for.
         * */
        private List<DataPointer> getFallbackVersions() throws RepositoryReadException, Exception {
            // The announce log maps each version to an entry holding an announceKey, used as the
            // scope, and an announceValue with the pointer JSON. The method finds the notified
            // version's scope and collects pointers from the same scope whose version sorts lower
            // as a string. It then returns them newest first. Example: same-scope versions "v1",
            // "v2", "v3" with "v3" notified give [v2, v1]. The comparison is lexicographic, so
            // version strings must sort correctly as text.
            SortedMap<String, JSONObject> announceEntryMap = null;

            try {
                announceEntryMap = FastPropertySubscription.this.announceLogStoreProvider.get().getAnnounceLog(topic);
            }
            catch (Exception e) {
                // Wrapping only log-read failures as RepositoryReadException lets
                // scheduleRetryForPreviousVersion tell them apart from a missing version or key.
                throw new RepositoryReadException(String.format("failed to get announce log: %s", toString()), e);
            }

            String notifiedVersion = getNotifiedVersion();

            JSONObject announceEntry = announceEntryMap.get(notifiedVersion);
            if (announceEntry == null) {
                throw new RuntimeException(String.format("couldn't find matching version: %s", toString()));
            }

            String scopeKey = announceEntry.getString("announceKey");
            if (scopeKey == null) {
                throw new RuntimeException(String.format("couldn't get announce key: %s", toString()));
            }

            logger.infof("matched entry: topic = %s, notifiedVersion = %s, scopeKey = %s", topic, notifiedVersion,
                    scopeKey);

            // gather all announced version prior to current notifedVersion
            List<DataPointer> fallbackVersions = Lists.newArrayList();

            for (Map.Entry<String, JSONObject> elem : announceEntryMap.entrySet()) {
                String version = elem.getKey();
                String announceKey = elem.getValue().getString("announceKey");

                if (announceKey == null) {
                    logger.errorf("skip entry with missing announce key: topic = %s, version = %s", topic, version);
                    continue;
                }

                if (!scopeKey.equals(announceKey)) {
                    logger.debugf("skip entry with non-matching announceKey: topic = %s, version = %s, announceKey = %s",
                            topic, version, announceKey);
                    continue;
                }

                // A bad entry is logged and skipped, so it does not stop the remaining versions
                // from being collected.
                try {
                    JSONObject dataPointerJson = elem.getValue().getJSONObject("announceValue");
                    DataPointer dataPointer = DataPointerManager.getInstance().createDataPointer(dataPointerJson);
                    // Entries equal to or newer than the notified version are excluded, so the
                    // list never includes the version that just failed.
                    if (dataPointer.getVersion().compareTo(notifiedVersion) < 0) {
                        logger.debugf("added fallback version: topic = %s, version = %s", topic, version);
                        fallbackVersions.add(dataPointer);
                    }
                }
                catch (JSONException e) {
                    logger.errorf("failed to get data pointer JSON: topic = %s, version = %s", e, topic, version);
                }
                catch (IllegalArgumentException e) {
                    logger.errorf("failed to decode data pointer JSON: topic = %s, version = %s", e, topic, version);
                }
                catch (Exception e) {
                    logger.error("failed to get data pointer", e);
                }
            }

            // at this point, the fallbackVersions are sorted in ascending order.
            // so, revert
            fallbackVersions = Lists.reverse(fallbackVersions);

            // An empty result is returned normally, and the caller then logs that there is nothing
            // to fall back to.
            logger.infof("fallback versions: topic = %s, notifiedVersion = %s, fallbackVersions = %s", topic,
                    notifiedVersion, fallbackVersions);

            return fallbackVersions;
        }
    }

    /**
     * Implementation of {@link UpdateTask} for the fallback previous version.
     * */
    private class FallbackPreviousVersionTask extends UpdateTask {

        /**
         * The same list object is passed to every task in one fallback chain. It is ordered newest
         * first and is only read.
         */
        final List<DataPointer> fallbackVersions;
        /**
         * Position in fallbackVersions of this task's pointer. Retries for contention, repo or
         * transient consume failures keep it, and only scheduleRetryForPreviousVersion advances
         * it.
         */
        final int fallbackIndex;

        /**
         * @param reason
         * @param notifiedTime
         * @param notifiedVersion
         * @param retryIndex
         * @param dataPointer
         */
        public FallbackPreviousVersionTask(final TaskScheduleReason reason, final String notifiedTime,
                final String notifiedVersion, final int retryIndex, final DataPointer dataPointer,
                final List<DataPointer> fallbackVersions, final int fallbackIndex) {
            // The notified version passed up is still the originally notified one, so these tasks
            // pass the staleness check while downloading an older pointer.
            super(reason, notifiedTime, notifiedVersion, retryIndex, dataPointer);
            this.fallbackVersions = fallbackVersions;
            this.fallbackIndex = fallbackIndex;
        }

        /**
         * Returns string representation of {@link FallbackPreviousVersionTask}.
         */
        @Override
        public String toString() {
            return String.format("FallbackPreviousVersionTask (%s)", super.toString());
        }

        /**
         * Schedules a retry if lock contention is encountered. Backoff is exponential with a Maginifcation of 2000 ms.
         * */
        @Override
        public void scheduleRetryForLockContention() {
            TaskScheduleReason reason = getReason();

            switch (reason) {
                case initUpdate:
                    logger.info("initUpdate: skip retry for lock contention. because contention means that there is another/newer task running already. In addition, initUpdate is always scheduled without delay. it will cause tight loop of re-schedulings.");
                    break;

                default:
                    logger.debugf("scheduling retry for lock contention: %s", toString());
                    // The retry repeats the same fallback pointer and index, only with a new delay
                    // and a higher retry index.
                    Task task = new FallbackPreviousVersionTask(TaskScheduleReason.retryLockContention,
                            getNotifiedTime(), getNotifiedVersion(), getRetryIndex() + 1, getDataPointer(),
                            this.fallbackVersions, this.fallbackIndex);
                    scheduleTask(task);
                    logger.infof("scheduled retry for lock conention: %s", task.toString());
                    break;
            }
        }

        /**
         * Schedules a retry if repo failure is encountered, up to the retry limit of the subscription policy. Backoff
         * is exponential, bounded by the subscription policy.
         * */
        @Override
        public void scheduleRetryForRepoFailure() {
            int retryIndex = getRetryIndex();

            // Same limit as NotifiedVersionTask. The retry index includes the earlier fallback
            // steps, so a long chain leaves fewer repo-failure attempts.
            if (retryIndex < FastPropertySubscription.this.policy.getMaxRetryNumWithRepoFailure()) {
                logger.debugf("scheduling retry for repo failure: %s", toString());
                Task task = new FallbackPreviousVersionTask(TaskScheduleReason.retryRepoFailure, getNotifiedTime(),
                        getNotifiedVersion(), retryIndex + 1, getDataPointer(), this.fallbackVersions, this.fallbackIndex);
                scheduleTask(task);
                logger.infof("scheduled retry for repo failure: %s", task.toString());
            }
            else {
                logger.warnf("exhausted %d max retry limit: topic = %s, version = %s", retryIndex, topic,
                        getNotifiedVersion());
            }
        }

        /**
         * Schedules an immediate retry if consumer fails transiently.
         * */
        @Override
        public void scheduleRetryForTransientConsumeFailure() {
            logger.debugf("scheduling retry for transient consumer failure: %s", toString());
            // Retries the same older pointer immediately, keeping its position in the chain.
            Task task = new FallbackPreviousVersionTask(TaskScheduleReason.retryTransientConsumerFailure,
                    getNotifiedTime(), getNotifiedVersion(), getRetryIndex() + 1, getDataPointer(), this.fallbackVersions,
                    this.fallbackIndex);
            scheduleTask(task);
            logger.infof("scheduled retry for transient consumer failure: %s", task.toString());
        }

        /**
         * Schedules a retry with the next older fallback version if current version fails.
         * */
        @Override
        public void scheduleRetryForPreviousVersion() {
            // Example: with fallbacks [v2, v1], a failure on index 0 schedules v1 at index 1. A
            // failure on index 1 gives 2, which is not below size 2, so the chain ends.
            int newFallbackIndex = this.fallbackIndex + 1;

            if (newFallbackIndex >= this.fallbackVersions.size()) {
                logger.errorf("there is no old versions to fall back to: %s", toString());
                return;
            }

            logger.debugf("scheduling retry for previous version: %s", toString());

            Task task = new FallbackPreviousVersionTask(TaskScheduleReason.retryPreviousVersionForBadData,
                    getNotifiedTime(), getNotifiedVersion(), getRetryIndex() + 1,
                    this.fallbackVersions.get(newFallbackIndex), this.fallbackVersions, newFallbackIndex);
            scheduleTask(task);
            logger.infof("scheduled retry for previous version: %s", task.toString());
        }
    }

    /**
     * Schedules a task prior to submitting to thread pool manager via calculated delay.
     * */
    private void scheduleTask(final Task task) {

        // task's internal delayInMiliseconds is already computed
        long delay = task.getScheduleDelay();

        // submit the task to the thread pool
        this.tpMgr.getSubscriptionDownloadThreadPool().schedule(task, delay, TimeUnit.MILLISECONDS);
        // The pool receives the delay fixed when the task was built. Tasks are queued from the
        // constructor, the property callback and failing pool tasks alike.
        logger.infof("scheduled task: topic = %s, delay = %d (ms), task = %s", this.topic, delay, task);
    }

    /*************************************************************************
     * Update Data
     ************************************************************************/

    /**
     * Update data.
     * 
     * @param task
     *            associated task
     */
    private void updateData(final UpdateTask task) throws DataRefreshException {

        // tryLock allows one update at a time without blocking. A loser asks its own task to
        // reschedule, which initUpdate tasks decline.
        if (this.updateLock.tryLock()) {
            try {
                updateDataInternal(task);

                // Reached whenever updateDataInternal returns normally, including when a stale
                // task is skipped or an allAnnouncedVersions delta list is empty. Any of these
                // releases waiters in waitInitUpdate.
                notifyInitUpdateIfApplicable();
            }
            finally {
                // Released in finally so a failed update frees the lock. Zero-delay retries
                // scheduled before this point may still find the lock held and be rescheduled as
                // lock contention with backoff.
                this.updateLock.unlock();
            }
        }
        else {
            // The task's retry index rises by one, so repeated contention lengthens the next delay
            // up to 128000 ms.
            task.scheduleRetryForLockContention();
        }
    }

    /**
     * Marks the initial update as done and wakes up threads waiting in {@link #waitInitUpdate(long)}. Called after a
     * successful update, and when a null initial property value is suppressed by the subscription policy.
     */
    private void notifyInitUpdateIfApplicable() {
        // notifyAll runs only on the first transition, and later calls find the flag already true.
        synchronized (FastPropertySubscription.this.isInitUpdateDoneLock) {
            if (this.isInitUpdateDone == false) {
                this.isInitUpdateDone = true;
                this.isInitUpdateDoneLock.notifyAll();
            }
        }
    }

    /**
     * Provides a mechanism for updating data. Actual work is delegated to {@link #download(Task, DataPointer)} and
     * {@link #consume(Task, DataPointer, DataEntry)}.
     * 
     * 
     * @param task
     *            associated task to notify
     */
    private void updateDataInternal(final UpdateTask task) throws DataRefreshException {
        String taskNotifiedTime = task.getNotifiedTime();
        String taskNotifiedVersion = task.getNotifiedVersion();

        String lastNotifiedTime = null;
        String lastNotifiedVersion = null;

        // Reading both values under monitorLock gives a consistent pair. The check below uses
        // equality, not ordering, so a task is dropped whenever any other version was notified
        // after it.
        synchronized (this.monitorLock) {
            lastNotifiedTime = getLastNotifiedTime();
            lastNotifiedVersion = getLastNotifiedVersion();
        }

        // if the task being processed is not the latest task, skip it
        if (!lastNotifiedVersion.equals(taskNotifiedVersion)) {
            logger.warnf(
                    "cancel older task: topic = %s" +
                            "taskNotifiedTime = %s, taskNotifiedVersion = %s, " +
                            "lastNotifiedTime = %s, lastNotifiedVersion = %s, " +
                            "task = %s",
                    topic,
                    taskNotifiedTime, taskNotifiedVersion,
                    lastNotifiedTime, lastNotifiedVersion,
                    task);
            return;
        }

        // timeMachine and latestVersion fetch only the task's pointer, whose version may be older
        // than the notified one for fallback tasks.
        switch (this.policy.getFetchMode()) {
            case timeMachine:
            case latestVersion:
                downloadAndConsume(task, task.getDataPointer());
                break;

            case allAnnouncedVersions:
                // if no version is consumed yet, we cann't do range query - just
                // download and consume the latest version
                if (getLastConsumedVersion().isEmpty()) {
                    // With no consumed version yet, only the notified pointer is fetched, and
                    // versions announced before it are never fetched.
                    logger.infof(
                            "if no version is consumed yet, we cann't do range query. just download and consume the latest version: topic = %s",
                            topic);
                    downloadAndConsume(task, task.getDataPointer());
                }
                else {
                    logger.infof(
                            "query announce log to fetch all the versions announced between last consumed version and this newly announced version: topic = %s",
                            topic);

                    // The range runs from the last consumed version to the notified version, as
                    // sliced by the announce log store.
                    List<DataPointer> dataPointerList = null;
                    try {
                        dataPointerList = getDeltaList(getLastConsumedVersion(),
                                task.getNotifiedVersion());
                    }
                    catch (Throwable t) {
                        // The error is recorded and a repo-failure retry scheduled before
                        // throwing. The retry queries the range again from whatever version was
                        // last consumed by then.
                        setError(SubscriptionError.FailedToRetrieveDeltaList);

                        task.scheduleRetryForRepoFailure();
                        throw new DataRefreshException(
                                String.format(
                                        "failed to retrieve data:topic = %s, scheduleReason = %s, retryIndex = %d",
                                        topic, task.getReason(), task.getRetryIndex()), t);
                    }

                    // Pointers are processed in the announce log's key order. The first download
                    // or consume failure throws, and later pointers in this pass are skipped.
                    // Because consume advances the last consumed version after each success, a
                    // retry resumes after the last success.
                    for (DataPointer dataPointer : dataPointerList) {
                        downloadAndConsume(task, dataPointer);
                    }
                }
                break;

            default:
                // The policy's fetch mode falls outside the three cases handled above; no retry is
                // scheduled.
                throw new IllegalArgumentException(String.format(
                        "unknown fetch mode: topic = %s, fetchMode = %s, retryIndex = %d", topic,
                        this.policy.getFetchMode().name(), task.getRetryIndex()));
        }
    }

    /**
     * Downloads the data entry for the given pointer and passes it to the consumer associated with the subscription.
     * 
     */
    private void downloadAndConsume(final Task task, final DataPointer pointer)
            throws DataRefreshException {
        // download either returns an entry or throws, so consume is only reached with an entry.
        DataEntry entry = download(task, pointer);
        consume(task, pointer, entry);
    }

    /**
     * The repository is chosen by the pointer's repository type. Success records the fetched time
     * and version and the status fetched. Every failure records a specific error, asks the task
     * for a repo-failure retry, which the policy's retry limit bounds, and throws
     * DataRefreshException. The finally block reports latency with the content size, or -1 when
     * the fetch failed.
     */
    private DataEntry download(final Task task, final DataPointer pointer) throws DataRefreshException {

        String version = pointer.getVersion();
        int retryIndex = task.getRetryIndex();
        String result = "failure";
        long contentSize = -1;

        Stopwatch timer = DynamicTimer.start("hermes.subscriber.download",
                new String[] { "topic", topic });
        try {
            logger.infof("downloading data: topic = %s, dataPointer = %s", topic, pointer);

            DataEntry entry = this.repoFactory.getRepository(pointer.getRepositoryType()).get(pointer,
                    this.option);

            logger.infof("downloaded data: topic = %s, dataPointer = %s", topic, pointer);

            incrementFetchedCounter();

            // The fetched version is the pointer's own, which is older than the notified one for
            // fallback tasks.
            synchronized (this.monitorLock) {
                updateLastFetchedTime();
                setLastFetchedVersion(version);
                setStatus(SubscriptionStatus.fetched);
            }

            // Setting result and size before return lets the finally block report success with the
            // entry's content size.
            result = "success";
            contentSize = entry.getContentSize();
            return entry;
        }
        catch (ContentNotFoundException e) {

            synchronized (this.monitorLock) {
                setError(SubscriptionError.ContentNotFound);
            }

            // content is missing. better to retry
            task.scheduleRetryForRepoFailure();
            throw new DataRefreshException(String.format(
                    "cannot find content: topic = %s, version = %s, retryIndex = %d", topic, version,
                    retryIndex), e);
        }
        catch (DirectoryEntryNotFoundException e) {

            synchronized (this.monitorLock) {
                setError(SubscriptionError.MetaDataNotFound);
            }

            // meta data is missing. better to retry
            task.scheduleRetryForRepoFailure();
            throw new DataRefreshException(String.format(
                    "cannot find meta data with: topic = %s, version = %s, retryIndex = %d", topic,
                    version, retryIndex), e);
        }
        catch (Throwable t) {

            // not sure what we get here, better to retry
            synchronized (this.monitorLock) {
                setError(SubscriptionError.FailToRetrieveData);
            }

            task.scheduleRetryForRepoFailure();
            throw new DataRefreshException(String.format(
                    "failed to retrieve data: topic = %s, version = %s, retryIndex = %d", topic,
                    version, retryIndex), t);
        }
        finally {
            // Stopped in finally so both successful and failed downloads are timed and can produce
            // a diagnostics event.
            timer.stop();
            long latency = timer.getDuration(TimeUnit.MILLISECONDS);
            captureDiagonosticsData(topic, version, "download", latency, contentSize, result);
        }
    }

    /**
     * Success sets the last consumed version, the status consumed, error OK and an empty stack
     * trace, which clears earlier failures. A DataConsumeException may lead to a retry, depending
     * on its retrable flag and the policy. Any other throwable is never retried. Every failure
     * ends in a DataRefreshException.
     */
    private void consume(final Task task, final DataPointer pointer, final DataEntry entry)
            throws DataRefreshException {

        String version = pointer.getVersion();
        int retryIndex = task.getRetryIndex();
        String result = "failure";
        // Read before consuming, so the diagnostics event has a size even when the consumer fails.
        long contentSize = entry.getContentSize();

        Stopwatch s = DynamicTimer.start("hermes.subscriber.consume", new String[] { "topic", topic });
        try {
            logger.infof("consuming data: topic = %s, dataPointer = %s", topic, pointer);
            this.consumer.consume(entry);
            logger.infof("consumed data: topic = %s, dataPointer = %s", topic, pointer);
            incrementConsumedCounter();

            synchronized (this.monitorLock) {
                updateLastConsumedTime();
                // allAnnouncedVersions uses this version as the start of its next range query.
                setLastConsumedVersion(version);
                setStatus(SubscriptionStatus.consumed);
                setError(SubscriptionError.OK);
                setStackTrace("");

                result = "success";
            }
        }
        catch (DataConsumeException e) {

            synchronized (this.monitorLock) {
                setError(SubscriptionError.ConsumeError);
            }

            if (e.isRetrable()) {
                // A retrable failure takes priority: the fallback branch below is not tried for
                // it.
                task.scheduleRetryForTransientConsumeFailure();
            }
            else if (this.policy.retryPreviousVersion() && !isInitUpdateDone) {
                // Falls back to older versions only while isInitUpdateDone is false, meaning no
                // update has returned normally and no null initial value was tolerated. After
                // that, a non-retrable failure gets no retry.
                task.scheduleRetryForPreviousVersion();
            }

            // Thrown after any retry is scheduled. UpdateTask.run catches it and stores the stack
            // trace.
            throw new DataRefreshException(String.format(
                    "failed to consume data with DataConsumeException: topic = %s, "
                            + "version = %s, retryIndex = %d", topic, version, retryIndex), e);
        }
        catch (Throwable t) {

            synchronized (this.monitorLock) {
                setError(SubscriptionError.ConsumeError);
            }

            // no retry here: the side effects of a partial consume are unknown
            throw new DataRefreshException(String.format(
                    "failed to consume data with unknown throwable: topic = %s, "
                            + "version = %s, retryIndex = %d", topic, version, retryIndex), t);
        }
        finally {
            s.stop();
            long latency = s.getDuration(TimeUnit.MILLISECONDS);
            captureDiagonosticsData(topic, version, "consume", latency, contentSize, result);
        }
    }

    /**
     * Logs a diagnostics event when the latency exceeds the configured threshold.
     * 
     * @param topic
     * @param version
     * @param operation
     * @param latency
     * @param contentSize
     * @param result
     */
    private void captureDiagonosticsData(final String topic, final String version,
            final String operation, final long latency, long contentSize, final String result) {
        // The threshold is read on every call, so property changes apply at once. The default is
        // 2000 ms, and the comparison is strict, so a latency of exactly 2000 ms is not logged.
        // The schedule-wait event passes -1 as content size.
        if (latency > this.diagonosticsThresholdProp.get()) {
            HermesDiagnosticsEvent event = new HermesDiagnosticsEvent.Builder()
                    .topic(topic).version(version).operation(operation).latency(latency)
                    .contentSize(contentSize).result(result).build();

            logger.logEvent(event);
        }
    }

    /*************************************************************************
     * Query about announce log
     ************************************************************************/

    private List<DataPointer> getDeltaList(final String startVersion, final String endVersion) throws JSONException {

        // Each entry's announceValue is read as a string and parsed through the String overload of
        // createDataPointer, in the map's key order. One unparsable entry fails the whole list,
        // which updateDataInternal turns into a repo-failure retry.
        SortedMap<String, JSONObject> announcedVersionMap = this.announceLogStoreProvider.get()
                .getAnnounceLogSlicedRange(this.topic, startVersion, endVersion);

        List<DataPointer> dataPointerList = new ArrayList<DataPointer>();
        for (Map.Entry<String, JSONObject> entry : announcedVersionMap.entrySet()) {
            String announceValue = entry.getValue().getString("announceValue");
            DataPointer dataPointer = DataPointerManager.getInstance().createDataPointer(
                    announceValue);
            dataPointerList.add(dataPointer);
        }
        return dataPointerList;
    }

    /**
     * Waits for the initial update to complete, and logs and passes exception back to caller if timed out.
     * */
    @Override
    public void waitInitUpdate(final long waitTime) throws TimeoutException {
        // waitTime is in milliseconds. The loop recomputes the remaining time after every wakeup,
        // whether it came from a spurious wakeup, an interrupt or a notify. Example: waitTime
        // 5000, woken at 3000 ms with the flag still false, waits up to 2000 ms more.
        long startTime = System.currentTimeMillis();
        long waitTimeLeft = waitTime;

        synchronized (FastPropertySubscription.this.isInitUpdateDoneLock) {
            while (!isInitUpdateDone) {
                try {
                    // wait releases isInitUpdateDoneLock while blocked, so
                    // notifyInitUpdateIfApplicable can take it and call notifyAll.
                    FastPropertySubscription.this.isInitUpdateDoneLock.wait(waitTimeLeft);
                }
                catch (InterruptedException e) {
                    // ignored; the remaining wait time is recomputed below
                }

                long currentTime = System.currentTimeMillis();
                waitTimeLeft = waitTime - (currentTime - startTime);
                if (waitTimeLeft <= 0) {
                    logger.errorf(
                            "initial update did not finish within the waitTime: topic = %s, status = %s, error = %s, stackTrace = %s",
                            this.topic, getStatus(), getError(), getStackTrace());
                    // The exception carries status and error but not the stack trace, which only
                    // goes to the log above.
                    throw new TimeoutException(
                            String.format(
                                    "initial update did not finish within the waitTime: topic = %s, status = %s, error = %s",
                                    this.topic, getStatus(), getError()));
                }
            }
        }
    }
}
