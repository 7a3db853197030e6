/*
 * Hook whose sendStats EpicClient's scheduled task calls on every run.
 */
package com.netflix.monitoring.plugins;

@Deprecated
public interface IEpicClientCallback {
    void sendStats();
}
