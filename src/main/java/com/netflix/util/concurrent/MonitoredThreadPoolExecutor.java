package com.netflix.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.Monitors;

/**
 * An Executor that runs tasks on a ThreadPoolExecutor and registers the pool's load (active
 * threads, queued and completed tasks) as monitors under its name.
 */
public class MonitoredThreadPoolExecutor implements Executor {
    private final ThreadPoolExecutor executor;

    public MonitoredThreadPoolExecutor(String name, ThreadPoolExecutor executor) {
        this.executor = executor;
        Monitors.registerObject(name, this);
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }

    @Monitor(name = "activeCount", type = DataSourceType.GAUGE)
    public int getActiveCount() {
        return executor.getActiveCount();
    }

    @Monitor(name = "queueSize", type = DataSourceType.GAUGE)
    public int getQueueSize() {
        return executor.getQueue().size();
    }

    @Monitor(name = "completedTaskCount", type = DataSourceType.COUNTER)
    public long getCompletedTaskCount() {
        return executor.getCompletedTaskCount();
    }
}
