package com.ixdaria.afc.util;

import java.util.Date;

/**
 * The date helpers of DateFormatter, and times written as ids.
 */
public class TimeUtil extends DateFormatter {
    /** The time as digits to the millisecond (yyyyMMddHHmmssSSS), sortable and usable in names. */
    public static String formatTime(long time) {
        return format(new Date(time), "yyyyMMddHHmmssSSS");
    }
}
