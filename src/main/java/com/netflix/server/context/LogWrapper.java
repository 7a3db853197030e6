package com.netflix.server.context;

import org.slf4j.Logger;

/**
 * Holds the slf4j logger of the context classes, so that a class that can't load the logging
 * binding keeps a null wrapper instead of failing to load.
 */
final class LogWrapper {

    private final Logger logger;

    LogWrapper(Logger logger) {
        this.logger = logger;
    }

    void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
