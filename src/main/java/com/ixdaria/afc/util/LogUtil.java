package com.ixdaria.afc.util;

/**
 * The prefixes of trace lines: the time and the thread.
 */
public class LogUtil extends DateFormatter {

    /** The time and the thread's name, e.g. "2012/03/04 05:06:07.089 [main] ". */
    public static String getPrefix() {
        return getTimestamp() + "[" + Thread.currentThread().getName() + "] ";
    }

    public static String getLogPrefix() {
        return getPrefix();
    }
}
