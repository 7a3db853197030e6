package com.netflix.monitoring;

/** The possible types of metric values. */
public enum DataSourceType {
  /** A raw value. */
  GAUGE,
  /** A value that monotonically increases. Generally only the rate of change is interesting. */
  COUNTER,
  /** A value that can increase or decrease. Generally only the rate of change is interesting. */
  DERIVE,
  /** A boolean that only changes value infrequently. */
  BOOLEAN,
  /** Is used for any data that is not likely to change. */
  INFORMATIONAL
}
