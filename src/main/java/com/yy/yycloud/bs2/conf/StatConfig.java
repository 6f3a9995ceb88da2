package com.yy.yycloud.bs2.conf;

/**
 * Switches statistics reporting on or off; on by default.
 */
public class StatConfig {
    /**
     * Volatile, so switching reports off reaches running worker threads.
     */
    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        StatConfig.enabled = enabled;
    }
}
