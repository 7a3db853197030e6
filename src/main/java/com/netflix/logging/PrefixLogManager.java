/*
 * Logs messages at five levels, each optionally preceded by a prefix, without counting anything.
 * String prefixes are turned into LoggingPrefix objects by makeLoggingPrefix, which caches one per
 * distinct string, and every overload then reaches prefixLog with a LoggingPrefix, a message, a
 * throwable and a level. prefixLog reads the prefix text, joins it before the message and hands
 * the result to log, which chooses the LogManager call by level and by whether a throwable is
 * present. Errors raised anywhere on that path are caught and dropped.
 */
package com.netflix.logging;

import com.netflix.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class PrefixLogManager {

  /**
   * Keyed by the raw prefix string, null included; it is read and written only inside the
   * synchronized makeLoggingPrefix, so the class lock guards its contents.
   */
  private static volatile Map<String, LoggingPrefix> cache = new HashMap<String, LoggingPrefix>();

  public static void info(String msg) {
    // The Throwable cast selects the (String, Throwable) overload; an uncast null would match
    // (String, String) as well and the call would be ambiguous.
    info(msg, (Throwable) null);
  }

  public static void info(String msg, Throwable t) {
    // The String cast sends a missing prefix through makeLoggingPrefix(null) instead of the
    // LoggingPrefix overload, so the null-keyed cache entry is used, its getPrefix returns null,
    // and prefixLog treats that as blank.
    info((String) null, msg, t);
  }

  public static void info(String prefix, String msg) {
    info(makeLoggingPrefix(prefix), msg, (Throwable) null);
  }

  public static void info(String prefix, String msg, Throwable t) {
    info(makeLoggingPrefix(prefix), msg, t);
  }

  public static void info(LoggingPrefix prefix, String msg, Throwable t) {
    prefixLog(prefix, msg, t, LogManager.Level.INFO);
  }

  public static void debug(String msg) {
    debug(msg, (Throwable) null);
  }

  public static void debug(String prefix, String msg) {
    debug(makeLoggingPrefix(prefix), msg, (Throwable) null);
  }

  public static void debug(String msg, Throwable t) {
    debug((String) null, msg, t);
  }

  public static void debug(String prefix, String msg, Throwable t) {
    debug(makeLoggingPrefix(prefix), msg, t);
  }

  public static void debug(LoggingPrefix prefix, String msg, Throwable t) {
    prefixLog(prefix, msg, t, LogManager.Level.DEBUG);
  }

  public static void error(String msg) {
    error(msg, (Throwable) null);
  }

  public static void error(String prefix, String msg) {
    error(makeLoggingPrefix(prefix), msg, (Throwable) null);
  }

  public static void error(String msg, Throwable t) {
    error((String) null, msg, t);
  }

  public static void error(String prefix, String msg, Throwable t) {
    error(makeLoggingPrefix(prefix), msg, t);
  }

  public static void error(LoggingPrefix prefix, String msg, Throwable t) {
    prefixLog(prefix, msg, t, LogManager.Level.ERROR);
  }

  public static void fatal(String msg) {
    fatal(msg, (Throwable) null);
  }

  public static void fatal(String prefix, String msg) {
    fatal(makeLoggingPrefix(prefix), msg, (Throwable) null);
  }

  public static void fatal(String msg, Throwable t) {
    fatal((String) null, msg, t);
  }

  public static void fatal(String prefix, String msg, Throwable t) {
    fatal(makeLoggingPrefix(prefix), msg, t);
  }

  public static void fatal(LoggingPrefix prefix, String msg, Throwable t) {
    prefixLog(prefix, msg, t, LogManager.Level.FATAL);
  }

  public static void warn(String msg) {
    warn(msg, (Throwable) null);
  }

  public static void warn(String prefix, String msg) {
    warn(makeLoggingPrefix(prefix), msg, (Throwable) null);
  }

  public static void warn(String msg, Throwable t) {
    warn((String) null, msg, t);
  }

  public static void warn(String prefix, String msg, Throwable t) {
    warn(makeLoggingPrefix(prefix), msg, t);
  }

  public static void warn(LoggingPrefix prefix, String msg, Throwable t) {
    prefixLog(prefix, msg, t, LogManager.Level.WARN);
  }

  /**
   * Returns the cached object for this exact string, creating and storing one on first use, so two
   * calls with "db:" return the same instance; synchronization keeps the lookup and the put
   * together so concurrent callers cannot store different objects for one key.
   */
  public static synchronized LoggingPrefix makeLoggingPrefix(String prefix) {
    LoggingPrefix result = null;
    if (cache.containsKey(prefix)) {
      result = cache.get(prefix);
    }
    if (result == null) {
      // The anonymous instance captures the prefix argument, so its getPrefix returns the string
      // it was created for.
      result = new LoggingPrefix() {

        @Override
        public String getPrefix() {
          return prefix;
        }

      };
      cache.put(prefix, result);
    }
    return result;
  }

  private static void prefixLog(LoggingPrefix prefix, String msg, Throwable t, LogManager.Level l) {
    try {
      // A null LoggingPrefix, or one whose text is blank, counts as no prefix; getPrefix is called
      // again for the length and for the append, so those later calls decide what text is written.
      boolean prefixBlank = prefix == null
          || StringUtils.isBlank(prefix.getPrefix());

      boolean msgBlank = StringUtils.isBlank(msg);

      if (prefixBlank && msgBlank) {
        return;
      }

      int msgLen = msgBlank ? 0 : msg.length();
      int prefixLen = prefixBlank ? 0 : prefix.getPrefix().length();

      // Capacity is the joined length, so appending does not regrow the builder.
      StringBuilder m = new StringBuilder(prefixLen + msgLen);

      if (!prefixBlank) {
        m.append(prefix.getPrefix());
      }

      if (!msgBlank) {
        m.append(msg);
      }

      log(m.toString(), t, l);

    } catch (Throwable throwable) {
      // Failures while logging are ignored.
    }
  }

  /**
   * Follows the same level dispatch as CountingLogManager.countAndLog but with no counter: a
   * non-null throwable selects the two-argument LogManager call, blank text is skipped, and an
   * unlisted level falls back to warn.
   */
  private static void log(String msg, Throwable t, LogManager.Level level) {
    try {
      boolean tExists = t != null;

      boolean msgExists = !StringUtils.isBlank(msg);

      if (!msgExists) {
        return;
      }

      if (tExists) {
        switch (level) {
          case DEBUG:
            LogManager.debug(msg, t);
            break;
          case ERROR:
            LogManager.error(msg, t);
            break;
          case FATAL:
            LogManager.fatal(msg, t);
            break;
          case INFO:
            LogManager.info(msg, t);
            break;
          case WARN:
            LogManager.warn(msg, t);
            break;
          default:
            LogManager.warn(msg, t);
            break;
        }
      } else {
        switch (level) {
          case DEBUG:
            LogManager.debug(msg);
            break;
          case ERROR:
            LogManager.error(msg);
            break;
          case FATAL:
            LogManager.fatal(msg);
            break;
          case INFO:
            LogManager.info(msg);
            break;
          case WARN:
            LogManager.warn(msg);
            break;
          default:
            LogManager.warn(msg);
            break;
        }
      }
    } catch (Throwable throwable) {
      // Failures while logging are ignored.
    }
  }
}
