package com.ixdaria.afc.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses dates with SimpleDateFormat patterns, and makes the time stamps that start
 * trace lines.
 */
public class DateFormatter {
    private static final String TIMESTAMP_PATTERN = "yyyy/MM/dd HH:mm:ss.SSS ";

    /** The current time as a trace line prefix, e.g. "2012/03/04 05:06:07.089 ". */
    public static String getTimestamp() {
        return format(new Date(), TIMESTAMP_PATTERN);
    }

    public static String timestamp() { return getTimestamp(); }
    public static String getCurrentTime() { return getTimestamp(); }

    /** The time zone of the id, e.g. "GMT"; GMT for an id Java does not know. */
    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }

    /** The date in the pattern, in the default locale and time zone. */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date in the pattern, with the names of the locale. */
    public static String format(Date date, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /** The date and time in the medium style of the locale. */
    public static String format(Date date, Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(date);
    }

    /** The current date and, with time, the current time, in the style of the locale. */
    public static String format(Locale locale, boolean withTime) {
        DateFormat df = withTime ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)
            : DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        return df.format(new Date());
    }

    /**
     * The date the text gives in the pattern, in the default locale and time zone; null if the
     * text does not match the pattern.
     */
    public static Date parse(String text, String pattern) {
        return parse(new SimpleDateFormat(pattern), text);
    }

    /** As parse(String, String), in the locale and time zone. */
    public static Date parse(String text, String pattern, Locale locale, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(timeZone);
        return parse(sdf, text);
    }

    public static Date parseDate(String text, String pattern, Locale locale, TimeZone timeZone) {
        return parse(text, pattern, locale, timeZone);
    }

    private static Date parse(SimpleDateFormat sdf, String text) {
        try {
            sdf.setLenient(false);
            return sdf.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date whose digits the number holds as yyyyMMddHHmmss (20120304050607). */
    public static Date toDate(long digits) {
        return parse(Long.toString(digits), "yyyyMMddHHmmss");
    }
}
