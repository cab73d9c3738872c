package com.ixdaria.afc.util;

/**
 * The trace line prefixes of LogUtil under the name these callers use.
 */
public class LogHelper extends LogUtil {
    public static String getLinePrefix() {
        return getPrefix();
    }
}
