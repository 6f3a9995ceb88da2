/*
 * Wraps java.util.logging with the on/off switch and level from ConfigLogging and a prefix naming
 * the SDK and the logging class. Each level method returns early when logging is off or the
 * configured level ranks above it, then formats the message with String.format; trace, debug and
 * info all go out as JUL info, warn as warning and error as severe.
 */
package com.yy.yycloud.bs2.utility;

import com.yy.yycloud.bs2.conf.ConfigLogging;

import java.util.logging.Logger;

public class Bs2Logger {

    private Logger logger;
    private static final String logPrefix = "BS2SDK";
    private String loggerName;

    private Bs2Logger(Logger logger, String loggerName) {
        this.logger = logger;
        this.loggerName = loggerName;
    }

    private String buildPrefix() {
        return String.format("[%s] [%s]  ", logPrefix, loggerName);
    }

    public static Bs2Logger forClass(Class<?> clazz) {
        // Each call builds a new wrapper around the Logger registered under the class name.
        return new Bs2Logger(Logger.getLogger(clazz.getName()), clazz.getName());
    }

    public void trace(String format, Object... args) {
        if (!ConfigLogging.isLoggingEnabled()) {
            return;
        }

        // Levels are compared by enum ordinal: a call passes only when the configured level's
        // ordinal is not greater than this method's level.
        if (ConfigLogging.getLoggingLevel().ordinal() > ConfigLogging.Level.TRACE.ordinal()) {
            return;
        }

        // The formatted text still goes through the underlying Logger's own level and handler
        // filters for info.
        logger.info(buildPrefix() + String.format(format, args));
    }

    public void debug(String format, Object... args) {
        if (!ConfigLogging.isLoggingEnabled()) {
            return;
        }

        if (ConfigLogging.getLoggingLevel().ordinal() > ConfigLogging.Level.DEBUG.ordinal()) {
            return;
        }

        logger.info(buildPrefix() + String.format(format, args));
    }

    public void info(String format, Object... args) {
        if (!ConfigLogging.isLoggingEnabled()) {
            return;
        }

        if (ConfigLogging.getLoggingLevel().ordinal() > ConfigLogging.Level.INFO.ordinal()) {
            return;
        }

        logger.info(buildPrefix() + String.format(format, args));
    }

    public void warn(String format, Object... args) {
        if (!ConfigLogging.isLoggingEnabled()) {
            return;
        }

        if (ConfigLogging.getLoggingLevel().ordinal() > ConfigLogging.Level.WARN.ordinal()) {
            return;
        }

        logger.warning(buildPrefix() + String.format(format, args));
    }

    public void error(String format, Object... args) {
        if (!ConfigLogging.isLoggingEnabled()) {
            return;
        }

        if (ConfigLogging.getLoggingLevel().ordinal() > ConfigLogging.Level.ERROR.ordinal()) {
            return;
        }

        logger.severe(buildPrefix() + String.format(format, args));
    }
}
