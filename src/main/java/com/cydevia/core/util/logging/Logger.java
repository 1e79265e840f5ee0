/*
 * Wraps a log4j logger so the code logs through this class. Each getLogger call makes a new
 * wrapper around the log4j logger for the class, and every method hands its call on to that
 * logger.
 */
package com.cydevia.core.util.logging;

/**
 * The logger of the code, writing through log4j.
 */
public class Logger {

    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    /**
     * The logger named after the class.
     */
    public static Logger getLogger(Class clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * True when WARN messages would be logged, which is checked with log4j's isEnabledFor and the
     * WARN level.
     */
    public boolean isWarnEnabled() {
        return log.isEnabledFor(org.apache.log4j.Level.WARN);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void debug(String msg, Throwable t) {
        log.debug(msg, t);
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        log.warn(msg, t);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }
}
