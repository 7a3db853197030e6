/*
 * Implements the library lifecycle for the hermes module. It loads cascaded properties once,
 * starts and stops the subscription manager and the platform service client, and records progress
 * in a status field. The three lifecycle methods are synchronized on the instance, which guards
 * status and propLoaded. Only NFLIBRARY mode touches the components. Shutdown clears propLoaded,
 * so a later loadProperties call loads again.
 */
package com.netflix.hermes;

import com.google.common.base.Preconditions;
import com.netflix.cassandra.NFAstyanaxManager;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.platformserviceclient.PlatformServiceClient;
import com.netflix.hermes.subscriber.FastPropertySubscriptionManager;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.library.NFLibraryManager;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.core.PlatformManager;

import java.io.FileNotFoundException;
import java.util.Properties;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.configuration.ConfigurationException;

@FineGrainedLazySingleton
@NFProperties("hermes")
public class HermesLibrary implements INFLibrary {
  private static final ILog logger = LogManager.getLogger(HermesLibrary.class);
  
  public static final String LIB_NAME = "hermes";

  /**
   * Created eagerly through the private constructor. The injected constructor builds separate
   * instances, each with its own status and propLoaded.
   */
  private static HermesLibrary instance = new HermesLibrary();
  
  @GuardedBy("this")
  private PlatformManager.Status status = PlatformManager.Status.UNTOUCHED;
  @GuardedBy("this")
  private boolean propLoaded = false;
  
  public static HermesLibrary getInstance() {
    // Throws IllegalStateException in any mode other than NFLIBRARY.
    Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY,
        "Do not call getInstance() when in Dependency Injection mode");
    return instance;
  }

  /**
   * Because the constructor takes an NFAstyanaxManager, the injector must provide one before
   * building this object, even though the body ignores it.
   */
  @Inject
  public HermesLibrary(NFAstyanaxManager astyMgr) {
    // NOP
  }
  
  private HermesLibrary() {}

  @Override
  public String getLibraryName() {
    return LIB_NAME;
  }

  @Override
  public synchronized void loadProperties(Properties appOverrideProps, boolean shouldLoadConfigToSystemProps) throws NFLibraryException {
    // Repeated calls are no-ops until shutdownLibrary resets the flag.
    if (propLoaded) {
      logger.infof("library %s already loaded properties", LIB_NAME);
      return;
    }
    try {
      logger.infof("library %s is loading properties", LIB_NAME);
      Properties props = new Properties();
      if (appOverrideProps != null) {
        props.putAll(appOverrideProps);
      }
      NFLibraryHelper.loadCascadedConfiguration(getLibraryName(), props, shouldLoadConfigToSystemProps);
      // Set only after loading succeeds, so a load that fails with NFLibraryException can be
      // retried.
      propLoaded = true;
    } catch (Exception e) {
      throw new NFLibraryException(e);
    }
  }

  @Override
  public synchronized void initLibrary() {
    // Only INITIALIZED short-circuits. If an earlier attempt threw, status is left at INITIALIZING
    // and the next call runs again.
    if (status == PlatformManager.Status.INITIALIZED) {
      logger.infof("library %s is already initialized", LIB_NAME);
      return;
    }
    status = PlatformManager.Status.INITIALIZING;
    logger.infof("Initializing library %s", LIB_NAME);

    // In dependency-injection mode, no components are started here, yet status still becomes
    // INITIALIZED.
    if (LifecycleMode.get() == LifecycleMode.NFLIBRARY) {
      logger.infof("Initializing internal components");

      FastPropertySubscriptionManager.getInstance().initialize();
      PlatformServiceClient.getInstance().initialize();
    }

    status = PlatformManager.Status.INITIALIZED;
  }
  
  @Override
  public synchronized void shutdownLibrary() throws NFLibraryException {
    if (status == PlatformManager.Status.SHUTDOWN) {
      logger.infof("library %s is already shut down", LIB_NAME);
      return;
    }
    status = PlatformManager.Status.SHUTTINGDOWN;
    logger.infof("Shutting down library %s", LIB_NAME);

    // A failure is logged instead of thrown, so status always ends at SHUTDOWN.
    try {
      if (LifecycleMode.get() == LifecycleMode.NFLIBRARY) {
        logger.infof("Shutting down internal components");

        FastPropertySubscriptionManager.getInstance().shutdown();
        PlatformServiceClient.getInstance().shutdown();
      }
    } catch (Exception e) {
      String errMsg = String.format("failed to shutdown library: %s", LIB_NAME);
      logger.error(errMsg, e);
    }

    propLoaded = false;
    status = PlatformManager.Status.SHUTDOWN;
  }

  @Override
  public Properties getLibraryProperties() throws NFLibraryException {
    try {
      // Properties are looked up by this object's runtime class. Both checked lookup failures are
      // wrapped in NFLibraryException.
      return NFLibraryManager.getLibraryNamedProperties(this.getClass());
    } catch (ConfigurationException e) {
      throw new NFLibraryException(e);
    } catch (FileNotFoundException e) {
      throw new NFLibraryException(e);
    }
  }
}
