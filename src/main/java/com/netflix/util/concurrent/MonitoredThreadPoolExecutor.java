package com.netflix.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * An Executor that runs tasks on a named ThreadPoolExecutor and reports that pool's load.
 */
public class MonitoredThreadPoolExecutor implements Executor {
    private final String name;
    private final ThreadPoolExecutor executor;

    public MonitoredThreadPoolExecutor(String name, ThreadPoolExecutor executor) {
        this.name = name;
        this.executor = executor;
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }

    @Override
    public String toString() {
        return name + "[active=" + executor.getActiveCount() + ", queued=" + executor.getQueue().size()
                + ", completed=" + executor.getCompletedTaskCount() + "]";
    }
}
