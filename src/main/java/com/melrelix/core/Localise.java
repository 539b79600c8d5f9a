/*
 * Logs through Log4j, formatting the message with String.format only when the level is enabled, so
 * disabled levels cost no formatting.
 */
package com.melrelix.core;

import org.apache.logging.log4j.Logger;

/** Logs messages built with String.format. */
public final class Localise {
    private Localise() {
    }

    public static void logError(Logger logger, String format, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format(format, args));
        }
    }

    public static void logDebug(Logger logger, String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(format, args));
        }
    }
}
