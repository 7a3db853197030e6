package com.netflix.logging.log4jAdapter;

import org.apache.log4j.PatternLayout;

/**
 * The platform's log4j layout, named in the logging configuration (for example
 * "%d %-5p %C:%L [%t] [%M] %m%n"). The caller's class, line and method come from the
 * caller class name the platform loggers hand to log4j.
 */
public class NFPatternLayout extends PatternLayout {

    public NFPatternLayout() {
        super();
    }

    public NFPatternLayout(String pattern) {
        super(pattern);
    }
}
