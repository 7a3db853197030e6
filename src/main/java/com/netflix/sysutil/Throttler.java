package com.netflix.sysutil;

import java.util.Random;

/**
 * The Throttler class is a class to regulate the TPS of a client and to self-adjust it when throughput degrades beyond
 * a threshold (the default value is 2%).
 * The client is required to call throttler.throttle() after every message it sends.
 * Throttler should be instantiated through a static member like this:
 * <pre> Throttler.getThrottler(int messages_per_second); </pre>
 * The first time this is call, a throttling thread is started which sleeps for a period of time (default is 10000)
 * milli-seconds and then makes a correction check.
 * throttler takes an integer that is the tps it needs to correct for.
 */
public class Throttler {

    /**
     * Throughput within 2% either side of the target leaves the delay unchanged; for a target of
     * 200/s the band is 196 to 204.
     */
    private static float THRESHOLD = 0.02f;

    private int    m_nMaxMessagesPerSecond;
    private int    m_nDefaultMessagesPerSecond;
    private float  m_dMaxMessagesPerMS;

    private volatile int      m_nMessageCount;
    private long     m_lLastTimestamp;
    private long     m_lCurrentTimestamp;
    private float    m_dThrottleRatePerRecord = 0;

    private float    m_miliThrottle;
    private float    m_nanoThrottle;
    private float    m_dObservedThroughputRPS = 0;
    private float    m_nThrottleIntervalMilliSeconds = 10 * 1000;
    private int      m_nDefaultIntervalMilliSeconds = 10 * 1000; // 10 seconds
    private Thread   m_ThrottleThread;
    private volatile boolean  m_bRunning = false;
    /**
     * Shared instance handed out by getThrottler. The public constructor builds independent
     * instances, each starting its own correction thread.
     */
    private static Throttler instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls with a
     * different rate retune the shared instance.
     */
    public synchronized static Throttler getThrottler(int nMaxMessagesPerSecond) {
        if (instance == null) {
            instance = new Throttler(nMaxMessagesPerSecond);
        } else {
            if (instance.getThroughputRate() != nMaxMessagesPerSecond) {
                instance.setThroughputRate(nMaxMessagesPerSecond);
            }
        }
        return instance;
    }

    public Throttler(int nMaxMessagesPerSecond) {
        this.m_nMaxMessagesPerSecond = nMaxMessagesPerSecond;
        this.m_nDefaultMessagesPerSecond = nMaxMessagesPerSecond;
        this.m_dMaxMessagesPerMS = (float)m_nMaxMessagesPerSecond/1000.0f;
        this.m_lLastTimestamp = System.currentTimeMillis();
        // Per-message delay in ms. 200/s gives 5.0, split into 5 and 0. 3000/s gives 0.333, split
        // into 0 and 333.
        this.m_dThrottleRatePerRecord = 1000.0f/m_nMaxMessagesPerSecond;
        this.m_miliThrottle = (long)Math.floor(m_dThrottleRatePerRecord);
        this.m_nanoThrottle = (int)((m_dThrottleRatePerRecord-m_miliThrottle)*1000.0f);
        this.m_bRunning=true;
        startThrottler();
    }

    public String getSleepInterval() {
        return m_miliThrottle + "ms " + m_nanoThrottle + " ns";
    }


    /**
     * Sets the max desired throughput
     * @param nRecordsPerSecond
     */
    public void setThroughputRate(int nRecordsPerSecond) {
        this.m_nMaxMessagesPerSecond = nRecordsPerSecond;
        // A zero rate becomes 1 to avoid dividing by zero. The sleep split is not recomputed here,
        // only at the next correction.
        if (this.m_nMaxMessagesPerSecond == 0) this.m_nMaxMessagesPerSecond = 1;
        this.m_dMaxMessagesPerMS = (float)m_nMaxMessagesPerSecond/1000.0f;
        this.m_dThrottleRatePerRecord = 1000.0f/m_nMaxMessagesPerSecond;
    }

    /**
     Returns the max desired throughput
     *
     */
    public int getThroughputRate() {
        return m_nMaxMessagesPerSecond;
    }


    /**
     * Sets the correction interval in milli-seconds
     * @param nMilliSeconds
     */
    public void setCorrectionInterval(int nMilliSeconds) {
        // Sets both values because a correction may shrink the current interval and later restores
        // it from the default.
        m_nDefaultIntervalMilliSeconds = nMilliSeconds;
        m_nThrottleIntervalMilliSeconds = nMilliSeconds;
    }

    /**
     * Returns the default max messages/second sent by the throttler
     *
     */
    public int getDefaultMessagesPerSecond() {
        return m_nDefaultMessagesPerSecond;
    }

    /**
     * Sets the default max messages/second sent by the throttler
     *
     */
    public void setDefaultMessagesPerSecond(int nDefaultMessagesPerSecond) {
        this.m_nDefaultMessagesPerSecond = nDefaultMessagesPerSecond;
    }


    private void startThrottler() {
        if (m_ThrottleThread == null) {
            // Daemon, so it does not keep the JVM alive. After kill() the loop ends once the
            // current sleep finishes.
            m_ThrottleThread = new Thread("Throttler") {
                public void run() {
                    while(m_bRunning) {
                        try {
                           // The float interval is truncated to whole ms.
                           sleep((int)m_nThrottleIntervalMilliSeconds);
                        } catch (InterruptedException e) {
                           e.printStackTrace();
                        }
                        setThrottle();
                    }
                }
            };
            m_ThrottleThread.setDaemon(true);
            m_ThrottleThread.start();
        }
    }

    public float getCurrentThroughputRate() {
        long lCurrentTs =System.currentTimeMillis();
        long lDeltaTime = lCurrentTs  - m_lLastTimestamp ;
        // With no elapsed time the last observed rate is returned instead, which avoids dividing by
        // zero.
        if (lDeltaTime==0) {
          return m_dObservedThroughputRPS ;
        }
        // For example, 1000 messages over 5000 ms is 0.2 per ms, which is 200/s.
        float dMessagesPerMilliSecond = (float)getMessageCount()/lDeltaTime ;
        return dMessagesPerMilliSecond * 1000.0f ;
    }

    public float getLastThroughputRate() {
        return m_dObservedThroughputRPS;
    }

    private void setThrottle() {
        setThrottle(true);
    }


    private void setThrottle(boolean bResetTime) {
        // Keep both rates non-zero, since they are used as divisors.
        if (m_nMaxMessagesPerSecond == 0) m_nMaxMessagesPerSecond = 1;
        if (m_nDefaultMessagesPerSecond == 0) m_nDefaultMessagesPerSecond = 1;

        long lCurrentTS = System.currentTimeMillis();
        if (bResetTime) {
            m_lCurrentTimestamp = lCurrentTS;
        }
        long lDeltaTime = lCurrentTS - m_lLastTimestamp;
        if (lDeltaTime == 0) return;
        float dCorrection = 1;
        float dCurrentThroughput = getCurrentThroughputRate();
        m_dObservedThroughputRPS = dCurrentThroughput;
        if (dCurrentThroughput == 0) {
            // No messages since the last check: fall back to the default rate.
            setThroughputRate(m_nDefaultMessagesPerSecond);
            m_miliThrottle=(long)Math.floor(m_dThrottleRatePerRecord);
            m_nanoThrottle=(int)((m_dThrottleRatePerRecord-m_miliThrottle)*1000.0f);
            if (bResetTime) {
                m_lLastTimestamp = m_lCurrentTimestamp;
            }
            return;

        } else if ( (   dCurrentThroughput < m_nMaxMessagesPerSecond * (1f - THRESHOLD)  ) ||
                    (   dCurrentThroughput > m_nMaxMessagesPerSecond * (1f + THRESHOLD)  )
                 ) {
            float dMessagesPerMilliSecond = (float)getMessageCount() / lDeltaTime;
            // Observed rate over target rate. For 300/s observed against 200/s, the correction is
            // 1.5, so a 5 ms delay becomes 7.5 ms, split into 7 and 500.
            dCorrection = dMessagesPerMilliSecond/m_dMaxMessagesPerMS;
            float dDelay = m_miliThrottle + m_nanoThrottle/1000f;
            // A zero delay would stay zero after scaling, so it is seeded with a small value
            // first.
            if (dDelay == 0) {
                // avoid cases where the delay is 0 and we need to slow down.
                dDelay = 0.001f;
            }
            dDelay = dDelay *dCorrection;
            m_miliThrottle = (float)Math.floor(dDelay);
            m_nanoThrottle = (dDelay - m_miliThrottle)*1000.0f;
            m_dThrottleRatePerRecord = dDelay;
            // For a large overshoot, the check interval shrinks by the same factor so the next
            // correction comes sooner; 10000 ms with a correction of 2 becomes 5000 ms.
            if (dCorrection>1.5f) {
                m_nThrottleIntervalMilliSeconds = m_nThrottleIntervalMilliSeconds/dCorrection;
            } else {
                // return to the set interval
                m_nThrottleIntervalMilliSeconds = m_nDefaultIntervalMilliSeconds;
            }
        }
        // Starts a new measuring window only after the count has been read above.
        if (bResetTime) {
            m_lLastTimestamp = m_lCurrentTimestamp;
            synchronized (this) {
                m_nMessageCount = 0;
            }
        }
    }

    public void kill() {
        m_bRunning = false;
    }

    private synchronized int incrementMessageCount() {
        return (++m_nMessageCount);
    }

    public int getMessageCount() {
        return m_nMessageCount;
    }


    /**
     * throttle sleeps for the average amount of time between messages when at that rate.
     *
     */
    public void throttle() {
        // Counted before any sleep, so messages sent with zero delay still count toward the
        // observed rate.
        incrementMessageCount();
        if ( ((int)m_miliThrottle) == 0 && ((int)m_nanoThrottle)==0) return;
        // Thread.sleep rejects negative arguments, so a negative part skips the sleep.
        if ( m_miliThrottle >= 0 && m_nanoThrottle >= 0) {
            try {
                Thread.sleep((int)m_miliThrottle,  (int)(m_nanoThrottle * 1000.0f));
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
        }
    }

    /**
     * Load test: 50 threads share one 200/s Throttler with a 1 ms correction interval, pausing at
     * random.
     */
    public static void main(String[] args) {
        Random rand = new Random();
        final int nTestRate = 200;
        final Throttler throttle = new Throttler(nTestRate);
        throttle.setCorrectionInterval(1);
        for (int j=0;j<50;j++){
            Thread t = new Thread("Throttest" + j) {
                @Override
                public void run() {
                    Random rand = new Random();
                    long lTime = System.currentTimeMillis();
                    for (int i=0; i<10000000; i++) {
                        throttle.throttle();
                        if (rand.nextInt(400)==0) {
                            long lCurrentTime = System.currentTimeMillis();
                            long lDeltaTime = (lCurrentTime - lTime)/1000;
                            float dObservedrps = (float)i/lDeltaTime;
                            System.out.println( "observed rps = " + dObservedrps + " Throttle throughput = "+throttle.getCurrentThroughputRate());
                            try {
                                Thread.sleep(rand.nextInt(60000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (i%5000 ==0) {
                          try {
                                Thread.sleep(rand.nextInt(3000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } // for
                } // run()
            }; //thread
            t.start();
        } // for loop creating threads

    }

}
