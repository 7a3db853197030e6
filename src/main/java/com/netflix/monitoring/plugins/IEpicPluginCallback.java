/*
 * Callback with one sendStats hook that takes no arguments and returns nothing.
 */
package com.netflix.monitoring.plugins;

public interface IEpicPluginCallback {
    public void sendStats();
}
