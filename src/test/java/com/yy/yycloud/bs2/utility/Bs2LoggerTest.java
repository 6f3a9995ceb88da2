/*
 * Checks that messages logged through Bs2Logger reach the java.util.logging logger named after
 * this class, by attaching a collecting handler there. It also checks that the configured level
 * and the on/off switch drop messages, and that kept ones arrive formatted and prefixed.
 */
package com.yy.yycloud.bs2.utility;

import static org.junit.Assert.*;

import com.yy.yycloud.bs2.conf.ConfigLogging;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Bs2LoggerTest {
    private final List<String> lines = new ArrayList<String>();
    /**
     * Keeps only each record's message text, so the assertion compares formatted strings and not
     * levels.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            lines.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @After
    public void reset() {
        // Loggers and ConfigLogging settings are global, so this undoes the test's changes before
        // later tests run.
        Logger.getLogger(Bs2LoggerTest.class.getName()).removeHandler(handler);
        ConfigLogging.setLoggingEnabled(true);
        ConfigLogging.setLoggingLevel(ConfigLogging.Level.INFO);
    }

    @Test
    public void honoursLevelAndSwitchAndPrefixesLines() {
        Logger.getLogger(Bs2LoggerTest.class.getName()).addHandler(handler);
        Bs2Logger log = Bs2Logger.forClass(Bs2LoggerTest.class);
        // Set after forClass, so the logger must read the level at each call.
        ConfigLogging.setLoggingLevel(ConfigLogging.Level.WARN);
        log.info("dropped %d", 1);
        log.warn("kept %d", 2);
        log.error("kept %d", 3);
        ConfigLogging.setLoggingEnabled(false);
        log.error("dropped %d", 4);

        String prefix = "[BS2SDK] [com.yy.yycloud.bs2.utility.Bs2LoggerTest]  ";
        assertEquals(List.of(prefix + "kept 2", prefix + "kept 3"), lines);
    }
}
