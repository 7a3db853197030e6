/*
 * Callback interface that Dispatcher runs for each subscriber when a waiting thread is released.
 */
package com.netflix.sysutil;

public interface DispatcherSubscriber {

  public void dispatch();
}
