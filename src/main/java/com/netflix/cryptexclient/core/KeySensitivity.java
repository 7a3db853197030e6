package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.util.AuthorizationCounter;

/**
 * This enumeration defines the levels of sensitivity that the key can have.<br/>
 * Each level maps to its own authorization counter.
 */
public enum KeySensitivity {
  /**
   * The numbers run opposite to sensitivity: Low is 2, High is 0. These numbers are what the
   * comma-separated key definition form stores.
   */
  Low(2) {
    @Override
    public AuthorizationCounter getAuthorizationCounter() {
      return AuthorizationCounter.LOW_SENSITIVITY;
    }

  },

  Medium(1) {
    @Override
    public AuthorizationCounter getAuthorizationCounter() {
      return AuthorizationCounter.MEDIUM_SENSITIVITY;
    }

  },

  High(0) {
    @Override
    public AuthorizationCounter getAuthorizationCounter() {
      return AuthorizationCounter.HIGH_SENSITIVITY;
    }

  };

  private int value;

  private KeySensitivity(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  /**
   * returns one of the Key Sensitivity levels according to the value passed in
   * input. it throws an exception if the value is < 0 || > 2.
   */
  public static KeySensitivity valueOf(int value) {
    // Overloads the generated valueOf(String) and maps only 0, 1 and 2. Any other number throws
    // IllegalArgumentException.
    String msg;

    switch (value) {
      case 0:
        return High;
      case 1:
        return Medium;
      case 2:
        return Low;
      default:
        msg = String.format("Unknow sensitivity value %d. Expected: %s", value, describe());
        throw new IllegalArgumentException(msg);
    }
  }

  /**
   * used in order to retrieve the proper authorization counter
   */
  public abstract AuthorizationCounter getAuthorizationCounter();

  private static String describe() {
    StringBuilder builder = new StringBuilder();

    for (KeySensitivity s : KeySensitivity.values()) {
      builder.append(String.format("value %d for sensitivity %s;", s.getValue(), s.name()));
    }

    // Drops the trailing semicolon. The result reads "value 2 for sensitivity Low;value 1 for
    // sensitivity Medium;value 0 for sensitivity High".
    return builder.deleteCharAt(builder.length() - 1).toString();
  }
}
