/*
 * Watches alert traffic on the event bus and raises its own alert when that traffic stops. The
 * subscriber object counts every CagAlert it receives. For alerts that name a cluster, it hands
 * them to a single-threaded scheduler, which sends them through the CagClient after a back-off
 * delay from calculateDelay. start registers the subscriber and arms a recurring heartbeat check
 * on the same scheduler. Each check compares the alert count with the count seen at the previous
 * check; if nothing arrived in between, it builds and sends an idle alert. close stops the
 * scheduler and unregisters the subscriber.
 */
package com.netflix.logging.chukwa;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.netflix.config.FastProperty;
import com.netflix.config.FastProperty.BooleanProperty;
import com.netflix.config.FastProperty.IntProperty;
import com.netflix.config.FastProperty.LongProperty;
import com.netflix.config.FastProperty.StringProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.InvalidSubscriberException;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageLossMonitor {
    static ILog log = LogManager.getLogger(MessageLossMonitor.class);

    private final CagClient cagClient;
    /**
     * One thread runs every delayed send and every heartbeat check, so lastDelay, lastSentAlert
     * and prevAlertCount are written from that thread only, and sends run one after another.
     */
    private final ScheduledExecutorService executor = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("logimpl-MessageLossMonitor-%d").build());

    /**
     * Seconds between heartbeat checks, 1800 by default. A value of zero or less when start runs
     * means no check is ever scheduled.
     */
    private static final IntProperty heartBeatCheckPeriod = new IntProperty(
            "chukwaClient.messageLossMonitorPeriodInSec",
            (int) TimeUnit.MINUTES.toSeconds(30));
    /**
     * Cap on the send delay in milliseconds: 2 << 6 is 128, so the default is 128 minutes, or
     * 7,680,000 ms. A gap of twice this since the last send resets the back-off.
     */
    private static final LongProperty maxAlertBackOff = new LongProperty(
            "chukwaClient.maxAlertBackOff",
            TimeUnit.MINUTES.toMillis(2 << 6));
    private static final StringProperty alertEmail = new StringProperty(
            "chukwaClient.alertEmail",
            "");
    private static final StringProperty alertMe = new StringProperty(
            "chukwaClient.alertMe",
            "monitor-team@example.com");
    
    /**
     * When false, neither the subscriber nor the heartbeat check sends anything, but the back-off
     * state still advances as if alerts had gone out.
     */
    private static final BooleanProperty alertIsOn = new BooleanProperty(
            "chukwaClient.alertIsOn",
            true
            );
  
    
    //email template to use specific to chukwa heartbeat
    private static final StringProperty HEARTBEAT_ALERT_TEMPLATE =  new StringProperty(
            "chukwaClient.heartbeat.email.template",
            "chukwaclient_heartbeat_alert.html"
            );
    
    //flag to enable case on incident suppression
    private static final BooleanProperty SUPPRESS_HEARTBEAT_ALERT =  new BooleanProperty(
            "chukwaClient.heartbeat.alert.suppressed",
            true
            );
    
    //seconds to incident suppression time.  Determines the frequency of the alert's email
    private static final IntProperty HEARTBEAT_ALERT_SUPPRESS_SECONDS =  new IntProperty(
            "chukwaClient.heartbeat.alert.suppress.seconds",
            (10 * 60)  //10 minute window
            );



    /**
     * A null client is replaced by one built for the current region and environment.
     */
    public MessageLossMonitor(CagClient cagClient) {
        if (cagClient == null) {
            cagClient = new CagClient(NetflixConfiguration.getRegion(),
                    NetflixConfiguration.getEnvironment());
        }
        this.cagClient = cagClient;
    }

    /**
     * Builds the comma-separated recipient list for heartbeat alerts. With alertEmail set, the
     * result is that value, a comma, then alertMe. Otherwise the application's own address is
     * looked up from its app id and the fixed fallback address is appended. Any exception,
     * including one from that lookup, yields the fixed fallback address alone.
     */
    public String makeAlertEmails() {
        try {
            if (!alertEmail.get().isEmpty()) {
                return String.format("%s,%s", alertEmail.get(), alertMe.get());
            } else {
                return String.format("%s,%s", JerseyClientUtil.getApplicationEmail(NetflixConfiguration.getAppId(),
                        JerseyClientUtil.getEntrypointHostPort("entrypoints_v2-rt:7001")), "monitor-team@example.com");
            }
        } catch (Exception e) {
            return "monitor-team@example.com";
        }
    }

    /**
     * Delay applied to the next scheduled send. It is read when an alert arrives and updated only
     * after a send task runs.
     */
    private volatile long lastDelay = 0;

    private Object consumer = new Object() {
        @Subscribe(syncIfAllowed = true)
        public void consume(final CagAlert alert) {
            // Counts every alert, with or without a cluster, so the heartbeat check sees traffic
            // even when nothing is sent.
            synchronized (MessageLossMonitor.this) {
                alertCount++;
            }
            // Alerts without a cluster are counted but never sent.
            if (alert.getCluster() != null) {
                try {
                    // The delay is fixed when the alert arrives, using the value left by the last
                    // completed send, so alerts arriving close together can share one delay.
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (alertIsOn.get()) {
                                    cagClient.sendAlert(alert);
                                }
                                // Advances the back-off from the previous send time before
                                // recording this send, because calculateDelay needs the older
                                // timestamp.
                                lastDelay =
                                        calculateDelay(lastDelay,
                                                lastSentAlert);
                                lastSentAlert = System.currentTimeMillis();
                            } catch (Exception e) {
                                log.error("Exception on alerting: " + e.getMessage(), e);
                            }
                        }

                    }, lastDelay, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // Scheduling fails once close has shut the executor down; the alert is then
                    // logged and dropped.
                    log.error("Exception on scheduling alert: " + e.getMessage(), e);
                }
            }
        }
    };

    public void start() throws InvalidSubscriberException {
        EventBusProvider.getEventBus().registerSubscriber(consumer);
        // Only the first check is scheduled here; each check schedules the next one.
        if (heartBeatCheckPeriod.get() > 0) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    checkHeartBeat();
                }
            }, heartBeatCheckPeriod.get(), TimeUnit.SECONDS);
        }
    }

    /**
     * Incremented under the monitor's lock by subscriber threads and read without the lock by the
     * heartbeat check, hence volatile.
     */
    private volatile int alertCount = 0;
    private int prevAlertCount = 0;
    private long lastSentAlert = 0;

    /**
     * Returns the next send delay in ms. Starting from zero, a send soon after the previous one
     * gives 60,000, then 120,000, then 240,000 and so on. It reaches the default cap of 7,680,000
     * after seven doublings. If more than twice the cap has passed since lastSentAlert, the delay
     * drops back to zero. By default that gap is 256 minutes, and it is always exceeded on the
     * first call, when lastSentAlert is zero.
     */
    public static long calculateDelay(long lastDelay, long lastSentAlert) {

        // reset to zero
        if (System.currentTimeMillis() - lastSentAlert > maxAlertBackOff.get() * 2) {
            return 0;
        }
        if (lastDelay == 0) {
            return TimeUnit.MINUTES.toMillis(1);
        }

        return Math.min(lastDelay * 2,
                TimeUnit.MILLISECONDS.toMillis(maxAlertBackOff.get()));
    }

    public void close() {
        executor.shutdown();
        EventBusProvider.getEventBus().unregisterSubscriber(consumer);
    }
    
    
    private static FastProperty.StringProperty idleCheckerMessage = new FastProperty.StringProperty("chukwaClient.idleCheckerMessage",
            "This may indicate Chukwa message loss");
    /**
     * Runs on the executor thread, so its reads and writes of prevAlertCount never overlap with a
     * send task.
     */
    private void checkHeartBeat() {
        log.info("checking heart beat from chukwaClient");
        try {
            // Equal counts mean no alert arrived during the whole period since the last check.
            if (prevAlertCount == alertCount) {
                // do the check
                log.error("Chukwa client monitoring is idle. " + idleCheckerMessage.get());
                
                CagAlert.Builder builder = CagAlert.newBuilder();
                
               
                // The ASG serves as the incident key, and the suppress window defaults to 600
                // seconds.
                if (SUPPRESS_HEARTBEAT_ALERT.get()) {
                    //adding incidentKey and suppressTime to email so that suppression logic is applied and incident
                    /// create/update does not just happen
                    builder.setIncidentKey(NetflixConfiguration.getAsg());
                    builder.addDetail("incidentKey", NetflixConfiguration.getAsg());
                    builder.setSuppressTime(HEARTBEAT_ALERT_SUPPRESS_SECONDS.get());
                    builder.addDetail("suppressTime", HEARTBEAT_ALERT_SUPPRESS_SECONDS.get());
                }
                
                builder.setHtmlTemplate(HEARTBEAT_ALERT_TEMPLATE.get());
                builder.setCluster(NetflixConfiguration.getCluster());
                // Recipients are resolved again on every check, so changed alertEmail or alertMe
                // values are picked up at the next idle alert.
                builder.setEmailOverride(makeAlertEmails());
                builder.setSeverity("minor");
                builder.addDetail("instanceId", NetflixConfiguration.getServerId());
                builder.addDetail("cluster", NetflixConfiguration.getCluster());
                builder.addDetail("asg", NetflixConfiguration.getAsg());
                builder.addDetail("env", NetflixConfiguration.getEnvironment());
                builder.setSubject(String
                        .format("Chukwa message monitoring is idle in %s:%s:%s. %s",
                                NetflixConfiguration.getEnvironment(),
                                NetflixConfiguration.getRegion(),
                                NetflixConfiguration.getCluster(),idleCheckerMessage.get()));
                builder.setDescription(String
                        .format("chukwaClient message monitoring is idle on %s:%s:%s. Check with platform team.",
                                NetflixConfiguration.getEnvironment(),
                                NetflixConfiguration.getCluster(),
                                NetflixConfiguration.getRegion()));

                if (alertIsOn.get()) {
                    cagClient.sendAlert(builder.build());
                }
            }
            // Recorded whether or not an alert was sent, so the next period is judged on its own
            // traffic. If building or sending throws, this line is skipped and the old count
            // stays.
            prevAlertCount = alertCount;
        } catch (Throwable e) {
            // Catching everything keeps failures from reaching the executor; the finally block
            // reschedules in either case.
            log.error("Exception on checkHeartBeat: " + e.getMessage(), e);
        } finally {
            // always schedule the next check
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    checkHeartBeat();
                }
            }, heartBeatCheckPeriod.get(), TimeUnit.SECONDS);
        }

    }

}
