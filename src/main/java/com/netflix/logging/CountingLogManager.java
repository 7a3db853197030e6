/*
 * Logs a message at one of five levels and bumps a named counter for it, with every public
 * overload passing through prefixCountAndLog and then countAndLog. The shorter forms fill in a
 * null prefix, a null throwable and an increment of 1, so debug("x") ends as
 * prefixCountAndLog(null, "x", null, DEBUG, 1). prefixCountAndLog joins prefix and message into
 * one string, and countAndLog derives the counter name from that string, increments Counter, then
 * picks the LogManager call that matches the level and whether a throwable was given.
 */
package com.netflix.logging;

import com.netflix.util.StringUtils;

/**
 * The class <code>CountingLogManager</code> logs messages through LogManager
 * and simultaneously increments a counter based upon a counter identity derived
 * from the concatenation of the prefix and log message or just
 * the log prefix or just the log message.
 * 
 * Exceptions to logging and counting are swallowed.
 * 
 */

public class CountingLogManager {

    public static void debug(String msg) {
        debug(msg, 1);
    }

    public static void debug(String msg, Throwable t) {
        debug(msg, t, 1);
    }

    public static void debug(String prefix, String msg) {
        debug(prefix, msg, null, 1);
    }

    public static void debug(String prefix, String msg, Throwable t) {
        debug(prefix, msg, t, 1);
    }

    /**
     * The increment goes to Counter.increment unchanged; this class makes no check on its sign or
     * size.
     */
    public static void debug(String msg, int increment) {
        debug(msg, null, increment);
    }

    public static void debug(String msg, Throwable t, int increment) {
        debug(null, msg, t, increment);
    }

    /**
     * Every debug overload ends here; info, warn, error and fatal each have the same seven-method
     * shape, differing only in the level they pass on.
     */
    public static void debug(String prefix, String msg, Throwable t, int increment) {
        prefixCountAndLog(prefix, msg, t, LogManager.Level.DEBUG, increment);
    }

    public static void info(String msg) {
        info(msg, 1);
    }

    public static void info(String msg, Throwable t) {
        info(msg, t, 1);

    }

    public static void info(String prefix, String msg) {
        info(prefix, msg, null, 1);
    }

    public static void info(String prefix, String msg, Throwable t) {
        info(prefix, msg, t, 1);
    }

    public static void info(String msg, int increment) {
        info(msg, null, increment);
    }

    public static void info(String msg, Throwable t, int increment) {
        info(null, msg, t, increment);
    }

    public static void info(String prefix, String msg, Throwable t, int increment) {
        prefixCountAndLog(prefix, msg, t, LogManager.Level.INFO, increment);
    }

    public static void warn(String msg) {
        warn(msg, 1);
    }

    public static void warn(String msg, Throwable t) {
        warn(msg, t, 1);
    }

    public static void warn(String prefix, String msg) {
        warn(prefix, msg, null, 1);
    }

    public static void warn(String prefix, String msg, Throwable t) {
        warn(prefix, msg, t, 1);

    }

    public static void warn(String msg, int increment) {
        warn(msg, null, increment);
    }

    public static void warn(String msg, Throwable t, int increment) {
        warn(null, msg, t, increment);
    }

    public static void warn(String prefix, String msg, Throwable t, int increment) {
        prefixCountAndLog(prefix, msg, t, LogManager.Level.WARN, increment);
    }

    public static void error(String msg) {
        error(msg, 1);

    }

    public static void error(String msg, Throwable t) {
        error(msg, t, 1);

    }

    public static void error(String prefix, String msg) {
        error(prefix, msg, null, 1);

    }

    public static void error(String prefix, String msg, Throwable t) {
        error(prefix, msg, t, 1);

    }

    public static void error(String msg, int increment) {
        error(msg, null, increment);

    }

    public static void error(String msg, Throwable t, int increment) {
        error(null, msg, t, increment);
    }

    public static void error(String prefix, String msg, Throwable t, int increment) {
        prefixCountAndLog(prefix, msg, t, LogManager.Level.ERROR, increment);
    }

    public static void fatal(String msg) {
        fatal(msg, 1);

    }

    public static void fatal(String msg, Throwable t) {
        fatal(msg, t, 1);

    }

    public static void fatal(String prefix, String msg) {
        fatal(prefix, msg, null, 1);

    }

    public static void fatal(String prefix, String msg, Throwable t) {
        fatal(prefix, msg, t, 1);

    }

    public static void fatal(String msg, int increment) {
        fatal(msg, null, increment);

    }

    public static void fatal(String msg, Throwable t, int increment) {
        fatal(null, msg, t, increment);

    }

    public static void fatal(String prefix, String msg, Throwable t, int increment) {
        prefixCountAndLog(prefix, msg, t, LogManager.Level.FATAL, increment);
    }

    /**
     * Joins the non-blank parts in prefix-then-message order with no separator, so prefix "db:"
     * and msg "timeout" give "db:timeout", and a blank prefix leaves just the message. The catch
     * drops anything thrown while building the text or further down in countAndLog.
     */
    private static void prefixCountAndLog(String prefix, String msg, Throwable t, LogManager.Level l, int increment) {
        try {
            boolean prefixBlank = StringUtils.isBlank(prefix);

            boolean msgBlank = StringUtils.isBlank(msg);

            // With both parts blank there is nothing to count or log, so the call returns before
            // Counter is touched.
            if (prefixBlank && msgBlank) {
                return;
            }

            int msgLen = msgBlank ? 0 : msg.length();
            int prefixLen = prefixBlank ? 0 : prefix.length();

            // Capacity is the exact joined length, so the builder does not have to grow while
            // appending.
            StringBuilder m = new StringBuilder(prefixLen + msgLen);

            if (!prefixBlank) {
                m.append(prefix);
            }

            if (!msgBlank) {
                m.append(msg);
            }

            countAndLog(m.toString(), t, l, increment);

        } catch (Throwable throwable) {
            // Failures while logging are ignored.
        }
    }

    private static void countAndLog(String msg, Throwable t, LogManager.Level level, int increment) {
        try {
            boolean tExists = t != null;

            boolean msgExists = !StringUtils.isBlank(msg);

            // The combined text is checked again here, and blank text is neither counted nor
            // logged.
            if (!msgExists) {
                return;
            }

            // With a throwable, its string form is appended to the counter name only, so
            // "db:timeout" logged with an IOException counts under "db:timeout" followed by that
            // exception's toString text, separate from the plain "db:timeout" counter, while the
            // logged message stays "db:timeout".
            String counterName = tExists ? msg + t : msg;

            // Counting comes before logging inside one try block, so if the increment throws, the
            // message is not logged and the failure is swallowed.
            Counter.increment(counterName, increment);

            // The two-argument LogManager methods are used only when a throwable was supplied;
            // otherwise the message-only forms are called.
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
                // Any level other than the five named cases is logged as a warning.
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
            // Failures while counting or logging are ignored.
        }
    }
}
