package com.netflix.platform.components;

/** A way to be called back after init and shutdown. */
public interface Callback<T> {

  /** The initialization callback. */
  void onInit(T object);

  /** Callback on shutdown. */
  void onShutdown(T object);
}
