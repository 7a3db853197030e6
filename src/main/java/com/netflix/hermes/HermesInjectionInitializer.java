package com.netflix.hermes;

import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.subscriber.FastPropertySubscriptionManager;

import javax.inject.Inject;

/**
 * Guice instantiates this initializer when needed so that
 * it can serve to enforce some class/instance dependencies.
 * 
 */
@FineGrainedLazySingleton
public final class HermesInjectionInitializer {
  /**
   * Requiring both parameters makes Guice build the library and the manager before the manager is
   * handed to HermesFactory.
   */
  @Inject
  public HermesInjectionInitializer (
      HermesLibrary hermesLib,
      FastPropertySubscriptionManager fastPropSubMgr) {
    HermesFactory.getInstance().setInjectedFastPropertySubscriptionManager(fastPropSubMgr);
  }
}
