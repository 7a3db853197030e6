package com.netflix.hermes;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.netflix.hermes.exception.ListenerException;
import com.netflix.hermes.subscriber.FastPropertySubscriptionManager;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Map;
import java.util.Set;

/**
 * A factory that returns singleton object according to the lifecycle mode. If the app is
 * started in DI, then it will listen for the singleton to be injected and notify listener
 * when appropriate; if the app is started in NFLIBRARY mode, then the object returned will
 * be derived from legacy singleton getInstance() method.
 * 
 */
public final class HermesFactory {
  private static final ILog logger = LogManager.getLogger(HermesFactory.class);

  /**
   * This class's owner is responsible to ensure that the operations on 
   * injectedFastPropSubMgr is thread-safe.
   */
  private volatile FastPropertySubscriptionManager injectedFastPropSubMgr = null;

  public static interface InjectListener<T> {
    public void onInject(T injectedObject) throws ListenerException;
  }
  /**
   * Concurrent map because setInjectedFastPropertySubscriptionManager reads it without the lock
   * that registerInjectListener holds while writing.
   */
  private final Map<Class<?>, Set<InjectListener<?>>> listenersMap = Maps.newConcurrentMap();

  private HermesFactory() {
  }

  private static class SingletonHolder {
    private static final HermesFactory INSTANCE = new HermesFactory();
  }

  public static HermesFactory getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * @param clazz the type of the object of which the listener is interested. Right now we
   * only support FastPropertySubscriptionManager class.
   * 
   * @param listener the listener that is interested in the injection of the object. 
   */
  public synchronized <T> void registerInjectListener(Class<T> clazz, InjectListener<T> listener) {
    // This check-then-put relies on the method lock; no other method writes the map.
    if (!listenersMap.containsKey(clazz)) {
      // Copy-on-write lets the injection path iterate listeners while new ones are being added.
      Set<InjectListener<?>> listeners = Sets.newCopyOnWriteArraySet();
      listenersMap.put(clazz, listeners);
    }
    Set<InjectListener<?>> listeners = listenersMap.get(clazz);
    boolean added = listeners.add(listener);
    // Registering the same listener twice for one class is rejected.
    if (!added) {
      throw new IllegalArgumentException(String.format("listen already added: clazz = %s, listener = %s", clazz, listener));
    }
    if (clazz.equals(FastPropertySubscriptionManager.class)) {
      // A listener registered after injection is called at once, so it never misses the object.
      if (injectedFastPropSubMgr != null) {
        try {
          @SuppressWarnings("unchecked")
          InjectListener<FastPropertySubscriptionManager> l = (InjectListener<FastPropertySubscriptionManager>) listener;
          l.onInject(injectedFastPropSubMgr);
        } catch (Throwable t) {
          logger.errorf("caught exception from listener: %s", t, listener);
        }
      }
    } else {
      throw new IllegalArgumentException("unsupported type: " + clazz);
    }
  }

  /**
   * Stores the object before notifying, so listeners calling getFastPropertySubscriptionManager
   * see it.
   */
  void setInjectedFastPropertySubscriptionManager(FastPropertySubscriptionManager injectedFastPropSubMgr) {
    this.injectedFastPropSubMgr = injectedFastPropSubMgr;
    
    Set<InjectListener<?>> listeners = listenersMap.get(FastPropertySubscriptionManager.class);
    if (listeners == null) {
      logger.debugf("there is no listener registered for class: %s", FastPropertySubscriptionManager.class);
      return;
    }
    for (InjectListener<?> listener : listeners) {
      try {
        @SuppressWarnings("unchecked")
        InjectListener<FastPropertySubscriptionManager> l = (InjectListener<FastPropertySubscriptionManager>) listener;
        l.onInject(injectedFastPropSubMgr);
      } catch (Throwable t) {
        // One failing listener does not stop the rest from being notified.
        logger.errorf("caught exception from listener: %s", t, listener);
      }
    }
  }

  /**
   * In dependency-injection mode this returns null until injection has happened.
   */
  public FastPropertySubscriptionManager getFastPropertySubscriptionManager() {
    if (LifecycleMode.get() == LifecycleMode.DEPENDENCY_INJECTION) {
      return injectedFastPropSubMgr;
    } else {
      return (FastPropertySubscriptionManager) FastPropertySubscriptionManager.getInstance();
    }
  }
}
