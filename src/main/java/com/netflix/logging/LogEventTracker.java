/*
 * Takes annotated logging events from an event-bus subscription and queues each one on an
 * executor, so the posting thread only bumps a counter. The worker task samples events by arrival
 * number. A sampled event becomes a LogEventRecord that is logged and then PUT to the tracking
 * URI. Independently, any event flagged as traced is PUT to the trace URI as a TraceableEvent.
 * Counters shared by the caller and worker threads are atomics exposed as monitored values, and
 * two timers measure request time by outcome. A default instance is built at class load from a
 * REST client registered under a fixed name.
 */
package com.netflix.logging;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.DynamicDoubleProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.util.AnnotatableLoggingEvent;
import com.netflix.logging.util.LoggingEventHandler;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.Stopwatch;
import com.netflix.servo.monitor.Timer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Consumes logging events asynchronously. A sampled share of the events is
 * turned into {@link LogEventRecord}s that are reported to the tracking
 * service, and events marked as traced are sent as {@link TraceableEvent}s.
 */
public class LogEventTracker implements LoggingEventHandler {

	private static final ILog LOG = LogManager.getLogger(LogEventTracker.class);
	private static final String CHUKWA_TRACKER_SERVICE_NAME = "chukwatrackerclient";
	private static final DynamicPropertyFactory PROP_FACTORY = DynamicPropertyFactory
			.getInstance();
	/**
	 * The pool sizes, queue length and keep-alive are read once, when the two-argument constructor
	 * builds the pool. Later property changes affect only trackers created after them.
	 */
	public static final DynamicIntProperty DEFAULT_TRACKER_THREAD = PROP_FACTORY
			.getIntProperty(
					"netflix.logging.event.default.tracker.thread",
					5);
	public static final DynamicIntProperty MAX_TRACKER_THREAD = PROP_FACTORY
			.getIntProperty(
					"netflix.logging.event.max.tracker.thread", 10);
	public static final DynamicIntProperty MAX_TRACKER_QUEUE_LENGTH = PROP_FACTORY
			.getIntProperty(
					"netflix.logging.event.max.tracker.queue.length",
					5000);
	public static final DynamicIntProperty TRACKER_THREAD_KEEP_ALIVE_SECONDS = PROP_FACTORY
			.getIntProperty(
					"netflix.logging.event.tracker.thread.keep.alive.second",
					10);
	public static final DynamicStringProperty TRACK_URI = PROP_FACTORY
			.getStringProperty(
					"netflix.logging.event.tracking.uri",
					"/REST/v1/record");
	public static final DynamicStringProperty SINGLE_EVENT_TRACE_URI = PROP_FACTORY
			.getStringProperty(
					"netflix.logging.event.trace.uri",
					"/REST/v1/traceable");
	/**
	 * Read again for every event in shouldTrackEventTypeAndEventName, so changes take effect
	 * without a restart.
	 */
	public static final DynamicDoubleProperty LOG_EVENT_TRACKING_PERCENT = PROP_FACTORY
			.getDoubleProperty(
					"netflix.logging.event.tracking.percent", 0.01D);
	/**
	 * Incremented once per track call, even when the task is later rejected. Its value is the
	 * sample index for the event and is also copied into each LogEventRecord.
	 */
	private AtomicLong eventCount = new AtomicLong(0L);
	private URI trackURI;
	private RestClient trackService;
	private AtomicLong recordSuccessCount = new AtomicLong(0L);
	private AtomicLong recordFailureCount = new AtomicLong(0L);
	private AtomicLong recordPassedCount = new AtomicLong(0L);
	/**
	 * Incremented in a finally block after every executed task. Apart from resets, eventCount
	 * minus this count minus taskRejectionCount is the number of tasks still queued or running.
	 */
	private AtomicLong processedEventCount = new AtomicLong(0L);
	private AtomicLong taskRejectionCount = new AtomicLong(0L);
	private AtomicLong traceSuccessCount = new AtomicLong(0L);
	private AtomicLong traceFailureCount = new AtomicLong(0L);

	/**
	 * Both timers are started for every PUT, but only the one matching the outcome is stopped.
	 */
	private Timer successReportTimer = Monitors.newTimer(
			"logEventReportSuccessTimer", TimeUnit.MILLISECONDS);
	private Timer failedReportTimer = Monitors.newTimer(
			"logEventReportFailureTimer", TimeUnit.MILLISECONDS);

	private Executor executor;
	public static RestClient defaultTrackService;

	private static final LogEventTracker DEFAULT_INSTANCE;

	static {
		try {
			defaultTrackService = RestClientFactory
					.registerRestClientUsingProperties(CHUKWA_TRACKER_SERVICE_NAME);
		} catch (NIWSClientException e) {
			throw new IllegalStateException(String.format(
					"Failed to register a rest client for %s: %s",
					CHUKWA_TRACKER_SERVICE_NAME, e.getMessage()), e);
		}
		DEFAULT_INSTANCE = new LogEventTracker("defaultLogEventTracker",
				defaultTrackService);
	}

	public static final LogEventTracker getDefaultTracker() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Each counter is cleared separately, so a task running at the same time can leave counts that
	 * briefly do not add up. The timers are not reset.
	 */
	public void resetCounts() {
		if (LOG.isDebugEnabled())
			LOG.debug("Setting event count to 0");
		this.eventCount.set(0L);
		this.recordSuccessCount.set(0L);
		this.recordFailureCount.set(0L);
		this.recordPassedCount.set(0L);
		this.processedEventCount.set(0L);
		this.taskRejectionCount.set(0L);
		this.traceSuccessCount.set(0L);
		this.traceFailureCount.set(0L);
	}

	/**
	 * This constructor uses default thread pool to start the async workers.
	 * 
	 * @param id
	 *            The ID of the tracker, used for monitor registration and
	 *            worker thread names
	 * @param trackService
	 *            The rest service to report events
	 */
	public LogEventTracker(String id, RestClient trackService) {
		// Delegates with a null executor, which parses the URI and registers this tracker, then
		// replaces that executor with its own pool.
		this(id, trackService, null);
		Monitors.registerObject(this.successReportTimer);
		Monitors.registerObject(this.failedReportTimer);

		ThreadFactory threadFactory = new ThreadFactoryBuilder()
				.setNameFormat(
						String.format("LogEventTracker-%s-WorkerThread-%%d",
								id)).setDaemon(true).build();

		// Because the queue is bounded, threads beyond the core size start only once the queue is
		// full. With the defaults 5, 10 and 5000, there are 5 running, 5000 queued and then 5 more
		// threads, so the 5011th pending task is rejected. The threads are daemons and do not keep
		// the JVM alive.
		this.executor = new ThreadPoolExecutor(
				DEFAULT_TRACKER_THREAD.get(),
				MAX_TRACKER_THREAD.get(),
				TRACKER_THREAD_KEEP_ALIVE_SECONDS.get(), TimeUnit.SECONDS,
				new LinkedBlockingQueue(
						MAX_TRACKER_QUEUE_LENGTH.get()), threadFactory);
	}

	/**
	 * This constructor requires the caller to specify the executor to use for
	 * the async worker tasks
	 * 
	 * @param id
	 *            The ID of the tracker, used for monitor registration
	 * @param trackService
	 *            The rest service to report events
	 * @param executor
	 *            The executor to use for the async worker tasks.
	 */
	public LogEventTracker(String id, RestClient trackService, Executor executor) {
		// The tracking URI is parsed once here, so report keeps using this value even if the
		// property changes. A malformed value makes construction fail with IllegalStateException.
		try {
			this.trackURI = new URI(TRACK_URI.get());
			this.trackService = trackService;
		} catch (URISyntaxException e) {
			throw new IllegalStateException(String.format(
					"The tracking URI %s is not valid: %s",
					TRACK_URI.get(), e.getMessage()), e);
		}

		this.executor = executor;

		// Registers this object under id so that the @Monitor getters below are exported.
		Monitors.registerObject(id, this);
	}

	/**
	 * Sampling by arrival number: interval = round(100 / percent). The default 0.01 gives 10000,
	 * so every 10000th event is tracked; 3 gives 33; any percent above about 66.7 gives 1. Zero or
	 * less tracks nothing, and 100 or more tracks everything. Events about LogEventRecord itself
	 * are always skipped.
	 */
	private boolean shouldTrackEventTypeAndEventName(
			AnnotatableLoggingEvent event, long eventCount) {
		if (isLogTrackingEvent(event)) {
			return false;
		}

		double percent = LOG_EVENT_TRACKING_PERCENT.get();

		if (Double.compare(percent, 0.0D) <= 0) {
			return false;
		}

		if (Double.compare(percent, 100.0D) >= 0) {
			return true;
		}

		long interval = Math.round(100.0D / percent);

		return eventCount % interval == 0L;
	}

	private boolean isLogTrackingEvent(AnnotatableLoggingEvent event) {
		return (hasLogEventRecordClass(event))
				|| (hasLogEventRecordTable(event));
	}

	/**
	 * Reads the Resource annotation from LogEventRecord on each call and compares its name with
	 * the event's table.
	 */
	private boolean hasLogEventRecordTable(AnnotatableLoggingEvent event) {
		return LogEventRecord.class.getAnnotation(Resource.class)
				.name().equals(event.getEventTable());
	}

	/**
	 * Matches only the fully qualified class name of LogEventRecord.
	 */
	private boolean hasLogEventRecordClass(AnnotatableLoggingEvent event) {
		return LogEventRecord.class.getName().equals(event.getEventName());
	}

	@Subscribe
	public void track(final AnnotatableLoggingEvent event) {
		final long count = this.eventCount.incrementAndGet();

		try {
			this.executor.execute(new Runnable() {
				@Override
				public void run() {
					try {

						if (LogEventTracker.this.shouldTrackEventTypeAndEventName(
								event, count)) {
							LogEventRecord record = LogEventTracker.this.createLogEventRecord(event);

							// The record is logged locally before it is reported. If it comes back
							// through track, the LogEventRecord name or table check keeps it from
							// being sampled again.
							LogManager.logEvent(record);

							LogEventTracker.this.report(record);
						} else {
							LogEventTracker.this.recordPassedCount
									.incrementAndGet();
						}

						// Tracing does not depend on sampling: every traced event is sent, whether
						// or not it was also recorded.
						if (LogEventTracker.this.shouldTraceChukwaMessage(event)) {

							TraceableEvent record = TraceableEvent
									.newBuilder()
									.fromApp(
											NetflixConfiguration.getAppId())
									.onInstance(
											NetflixConfiguration
													.getServerId())
									.toEventTable(event.getEventTable())
									.atLocation(event.getLocation())
									.withData(event.getEvent()).build();

							LogEventTracker.this.trace(record);
						}
					} finally {
						// In a finally block, so a task that throws is still counted as processed.
						LogEventTracker.this.processedEventCount
								.incrementAndGet();
					}
				}

			});
		} catch (RejectedExecutionException e) {
			// A rejected event is dropped and only counted; eventCount has already been
			// incremented for it.
			this.taskRejectionCount.incrementAndGet();
		}
	}

	/**
	 * Sends one TraceableEvent as JSON via PUT to the trace URI, which is read from its property
	 * on every call. It shares the timers with report but updates its own trace counters.
	 */
	public void trace(TraceableEvent record) {
		NFMultivaluedMap<String, String> headers = new NFMultivaluedMap();
		headers.add("Content-Type", "application/json");

		Stopwatch successWatch = this.successReportTimer.start();
		Stopwatch failureWatch = this.failedReportTimer.start();
		IClientResponse response = null;
		try {
			response = this.trackService
					.put(URI.create(SINGLE_EVENT_TRACE_URI.get()), headers, record);

			if (response.isSuccess()) {
				successWatch.stop();
				this.traceSuccessCount.incrementAndGet();
				if (LOG.isDebugEnabled())
					LOG.debugf("The record %s with record ID %s is recorded",
							new Object[] { record,
									response.getEntity(String.class) });
			} else {
				failureWatch.stop();
				this.traceFailureCount.incrementAndGet();
				LOG.warnf("Failed to record event. Response code: %s, msg: %s",
						new Object[] { Integer.valueOf(response.getStatus()),
								response.getEntity(String.class) });
			}
		} catch (NIWSClientException e) {
			failureWatch.stop();
			this.traceFailureCount.incrementAndGet();
			LOG.warnf(
					"Failed to record event. Headers: %s, record: %s. Reason: %s",
					e, new Object[] { headers, record, e.getMessage() });
		} finally {
			// Releases the response in both the success and the failure path; it stays null only
			// when put threw.
			if (response != null)
				response.releaseResources();
		}
	}

	private boolean shouldTraceChukwaMessage(AnnotatableLoggingEvent event) {
		return (event != null) && (event.isTraced());
	}

	/**
	 * Replaces null with "Unknown"; an empty string is passed through unchanged.
	 */
	private String makeLenient(String value) {
		if (value == null) {
			return "Unknown";
		}
		return value;
	}

	private LogEventRecord createLogEventRecord(AnnotatableLoggingEvent event) {
		// Each record gets a fresh random UUID as its id and the current wall-clock time in
		// milliseconds as its timestamp.
		InstanceInfo instance = ApplicationInfoManager.getInstance().getInfo();

		return new LogEventRecord(UUID.randomUUID()
				.toString(), this.eventCount.get(), makeLenient(
				NetflixConfiguration.getAppId()),
				makeLenient(instance.getASGName()),
				makeLenient(instance.getId()), new Date().getTime(),
				makeLenient(event.getEventName()),
				makeLenient(event.getEventTable()),
				makeLenient(NetflixConfiguration.getRegion()),
				makeLenient(NetflixConfiguration.getAvailabilityZone()),
				makeLenient(NetflixConfiguration.getStack()));
	}

	/**
	 * Same request pattern as trace, but uses the URI parsed at construction and updates the
	 * record counters.
	 */
	private void report(LogEventRecord record) {
		NFMultivaluedMap<String, String> headers = new NFMultivaluedMap();
		headers.add("Content-Type", "application/json");

		Stopwatch successWatch = this.successReportTimer.start();
		Stopwatch failureWatch = this.failedReportTimer.start();
		IClientResponse response = null;
		try {
			response = this.trackService.put(this.trackURI, headers, record);

			if (response.isSuccess()) {
				successWatch.stop();
				this.recordSuccessCount.incrementAndGet();
				if (LOG.isDebugEnabled())
					LOG.debugf("The record %s with record ID %s is recorded",
							new Object[] { record,
									response.getEntity(String.class) });
			} else {
				failureWatch.stop();
				this.recordFailureCount.incrementAndGet();
				LOG.warnf("Failed to record event. Response code: %s, msg: %s",
						new Object[] { Integer.valueOf(response.getStatus()),
								response.getEntity(String.class) });
			}
		} catch (NIWSClientException e) {
			failureWatch.stop();
			this.recordFailureCount.incrementAndGet();
			LOG.warnf(
					"Failed to record event. Headers: %s, record: %s. Reason: %s",
					e, new Object[] { headers, record, e.getMessage() });
		} finally {
			if (response != null)
				response.releaseResources();
		}
	}

	/**
	 * Exposed as counters through the registration in the constructor. Because resetCounts sets
	 * them back to zero, a reported value can decrease.
	 */
	@Monitor(name = "eventCount", type = DataSourceType.COUNTER)
	public long getEventCount() {
		return this.eventCount.get();
	}

	@Monitor(name = "logEventRecordSuccessCount", type = DataSourceType.COUNTER)
	public long getRecordSuccessCount() {
		return this.recordSuccessCount.get();
	}

	@Monitor(name = "logEventRecordFailureCount", type = DataSourceType.COUNTER)
	public long getRecordFailureCount() {
		return this.recordFailureCount.get();
	}

	@Monitor(name = "logTraceSuccessCount", type = DataSourceType.COUNTER)
	public long getTraceSuccessCount() {
		return this.traceSuccessCount.get();
	}

	@Monitor(name = "logTraceFailureCount", type = DataSourceType.COUNTER)
	public long getTraceFailureCount() {
		return this.traceFailureCount.get();
	}

	@Monitor(name = "logEventRecordPassedCount", type = DataSourceType.COUNTER)
	public long getRecordPassedCount() {
		return this.recordPassedCount.get();
	}

	@Monitor(name = "processedEventCount", type = DataSourceType.COUNTER)
	public long getProcessedEventCount() {
		return this.processedEventCount.get();
	}

	@Monitor(name = "taskRejectedCount", type = DataSourceType.COUNTER)
	public long getTaskRejectedCount() {
		return this.taskRejectionCount.get();
	}
}
