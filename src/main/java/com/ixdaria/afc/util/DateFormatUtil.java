package com.ixdaria.afc.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date helpers under the name these callers use; see DateFormatter.
 */
public class DateFormatUtil extends DateFormatter {

    /** The date in the pattern, in the locale's names of days and months. */
    public static String formatPattern(Date date, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
