package com.netflix.platform.components;

import java.util.Properties;

/**
 * Interface for common components that have a life-cycle that needs to be managed by the owning
 * object.
 *
 * <p>The usual life-cycle stages - UNTOUCHED => INITIALIZING => INITIALIZED => SHUTTINGDOWN =>
 * SHUTDOWN
 */
public interface IComponent {

  /** Initialize the component. */
  void initComponent() throws ComponentException;

  /** Shutdown the component. */
  void shutdownComponent() throws ComponentException;

  /** Gets the status of the component. */
  Status getStatus();

  /** Get the name identifier of the component. */
  String getName();

  /** Get the properties representing the configuration values for the implementation. */
  Properties getProperties();

  /**
   * Set the properties to the component which needs to know about the configuration for
   * implementation specific purposes.
   */
  void setProperties(Properties props) throws ComponentException;

  /**
   * Constants are declared in lifecycle order, so ordinal() and compareTo follow the stages.
   * Reordering them would change that.
   */
  enum Status {
    UNTOUCHED,
    INITIALIZING,
    INITIALIZED,
    SHUTTINGDOWN,
    SHUTDOWN,
  }
}
