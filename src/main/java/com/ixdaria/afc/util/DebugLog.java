package com.ixdaria.afc.util;

/**
 * The trace line prefixes of LogUtil under the name these callers use.
 */
public class DebugLog extends LogUtil {
    public static String prefix() {
        return getPrefix();
    }
}
