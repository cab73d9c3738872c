package com.ixdaria.backup;

import java.util.Date;

/**
 * The date helpers of com.ixdaria.afc.util.DateFormatter under the name the backup classes use.
 */
public class DateUtil extends com.ixdaria.afc.util.DateFormatter
{
  /**
   * The date as the trace lines show it, e.g. "2012/03/04 05:06:07".
   */
  public static String format(Date date)
  {
    return format(date, "yyyy/MM/dd HH:mm:ss");
  }

  /**
   * The trace line prefix of getTimestamp under the other names the callers use.
   */
  public static String getTimeStamp()
  {
    return getTimestamp();
  }

  public static String getLogTimestamp()
  {
    return getTimestamp();
  }

  public static String getTimestampPrefix()
  {
    return getTimestamp();
  }

  public static String getLogPrefix()
  {
    return getTimestamp();
  }

  public static String formatCurrentTime()
  {
    return getTimestamp();
  }

  public static String now()
  {
    return getTimestamp();
  }

  /**
   * The date in the default form of format(Date).
   */
  public static String formatDefaultDate(Date date)
  {
    return format(date);
  }

  public static String formatDate(Date date, String pattern)
  {
    return format(date, pattern);
  }

  public static String formatDate(Date date, String pattern, java.util.Locale locale)
  {
    return new java.text.SimpleDateFormat(pattern, locale).format(date);
  }

  /**
   * The seconds as {hours, minutes, seconds}, e.g. 3725 gives {1, 2, 5}.
   */
  public static int[] splitSeconds(long seconds)
  {
    return new int[] { (int) (seconds / 3600L), (int) (seconds / 60L % 60L), (int) (seconds % 60L) };
  }

  /**
   * The number of days of the month (1 to 12) in the year.
   */
  public static int getDaysInMonth(int month, int year)
  {
    return java.time.YearMonth.of(year, month).lengthOfMonth();
  }

  /**
   * The time stamp of a job log line, "[yyyy/MM/dd HH:mm:ss]" with a 24-hour clock, else
   * "[yyyy/MM/dd hh:mm:ss a]" in the locale.
   */
  public static String getCurrentTimestamp(java.util.Locale locale, boolean hourInDay)
  {
    String pattern = hourInDay ? "[yyyy/MM/dd HH:mm:ss]" : "[yyyy/MM/dd hh:mm:ss a]";
    return new java.text.SimpleDateFormat(pattern, locale).format(new Date());
  }

  /**
   * The date the text gives in the pattern, or null when the text is not such a date.
   */
  public static Date parseDate(String text, String pattern)
  {
    return parse(text, pattern);
  }

  /**
   * The date the text gives in the pattern and locale, in the local time zone.
   */
  public static Date parseDate(String text, String pattern, java.util.Locale locale)
  {
    return parse(text, pattern, locale, java.util.TimeZone.getDefault());
  }

  /**
   * The ids of every time zone the JVM knows, as the time zone lists offer them.
   */
  public static java.util.List getTimeZoneIds()
  {
    return java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs());
  }
}
