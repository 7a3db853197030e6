// Stand-in for the outside HTTP client library's Apache HttpClient 4 wrapper: a DefaultHttpClient
// on a thread-safe connection pool, whose idle connections a cleaner closes after the idle evict
// time.
package com.netflix.http4;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

import com.netflix.config.DynamicIntProperty;

@SuppressWarnings("deprecation")
public class NFHttpClient extends DefaultHttpClient {

    private final String name;
    private final ConnectionPoolCleaner connPoolCleaner;
    private volatile DynamicIntProperty connIdleEvictTimeMilliSeconds;

    NFHttpClient(String name) {
        super(new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault()));
        this.name = name;
        this.connPoolCleaner = new ConnectionPoolCleaner(name + "-ConnectionPoolCleanerThread");
    }

    public String getName() {
        return name;
    }

    public ConnectionPoolCleaner getConnPoolCleaner() {
        return connPoolCleaner;
    }

    public void setConnIdleEvictTimeMilliSeconds(DynamicIntProperty connIdleEvictTimeMilliSeconds) {
        this.connIdleEvictTimeMilliSeconds = connIdleEvictTimeMilliSeconds;
    }

    public void initConnectionCleanerTask() {
        connPoolCleaner.initTask();
    }

    void shutdown() {
        connPoolCleaner.shutdown();
        getConnectionManager().shutdown();
    }

    public class ConnectionPoolCleaner {
        private final String threadName;
        private volatile boolean enabled;
        private volatile int repeatInterval = 30 * 1000;
        private Timer timer;

        ConnectionPoolCleaner(String threadName) {
            this.threadName = threadName;
        }

        public void setEnableConnectionPoolCleanerTask(boolean enabled) {
            this.enabled = enabled;
        }

        public void setConnectionCleanerRepeatInterval(int repeatInterval) {
            this.repeatInterval = repeatInterval;
        }

        synchronized void initTask() {
            shutdown();
            if (enabled) {
                timer = new Timer(threadName, true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        DynamicIntProperty idle = connIdleEvictTimeMilliSeconds;
                        getConnectionManager().closeExpiredConnections();
                        getConnectionManager().closeIdleConnections(idle == null ? 30 * 1000 : idle.get(), TimeUnit.MILLISECONDS);
                    }
                }, repeatInterval, repeatInterval);
            }
        }

        synchronized void shutdown() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
