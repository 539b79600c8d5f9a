/*
 * Hands out Log4j loggers named after the given class, via LogManager.
 */
package com.melrelix.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogUtils {
    private LogUtils() {
    }

    public static Logger getLogger(Class<?> type) {
        return LogManager.getLogger(type);
    }
}
