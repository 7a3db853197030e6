/*
 * Stand-in for the ZooKeeper client framework (com.netflix.curator): a lock shared by all
 * processes, handing on to Apache Curator's InterProcessMutex.
 */
package com.netflix.curator.framework.recipes.locks;

import java.util.concurrent.TimeUnit;

import com.netflix.curator.framework.CuratorFramework;

public class InterProcessMutex {
    private final org.apache.curator.framework.recipes.locks.InterProcessMutex mutex;

    public InterProcessMutex(CuratorFramework client, String path) {
        this.mutex = new org.apache.curator.framework.recipes.locks.InterProcessMutex(client.getClient(), path);
    }

    public boolean acquire(long time, TimeUnit unit) throws Exception {
        return mutex.acquire(time, unit);
    }

    public void release() throws Exception {
        mutex.release();
    }

    public boolean isAcquiredInThisProcess() {
        return mutex.isAcquiredInThisProcess();
    }
}
