package com.yy.yycloud.bs2.conf;

/**
 * The SDK's logging switch and level. A message is written when logging is on and its level is
 * the configured one or a later one.
 */
public class ConfigLogging {

    /**
     * Declaration order is severity order, so reordering the constants changes which messages are
     * written.
     */
    public enum Level {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Volatile, so a change made on any thread reaches logging on worker threads.
     */
    private static volatile boolean loggingEnabled = true;
    private static volatile Level loggingLevel = Level.INFO;

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
        ConfigLogging.loggingEnabled = loggingEnabled;
    }

    public static Level getLoggingLevel() {
        return loggingLevel;
    }

    public static void setLoggingLevel(Level loggingLevel) {
        ConfigLogging.loggingLevel = loggingLevel;
    }
}
