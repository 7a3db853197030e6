/*
 * Stand-in for the blitz4j logger cache: keeps the log4j 1.2 loggers it has looked up by name.
 */
package com.netflix.blitz4j;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LoggerCache {

    private static final LoggerCache INSTANCE = new LoggerCache();

    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    public static LoggerCache getInstance() {
        return INSTANCE;
    }

    public Logger getOrCreateLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            logger = LogManager.getLogger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    public void clearAll() {
        loggers.clear();
    }
}
