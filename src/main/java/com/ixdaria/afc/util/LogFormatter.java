package com.ixdaria.afc.util;

import java.util.Date;

/**
 * The trace line prefixes of LogUtil under the name these callers use, and dates for log text.
 */
public class LogFormatter extends LogUtil {
    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }
}
