package com.ixdaria.obc;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date helpers and log prefixes of com.ixdaria.afc.util.LogUtil under the name the obc classes use.
 */
public class DateUtil extends com.ixdaria.afc.util.LogUtil
{
	/** The current time as a trace line prefix; see getTimestamp. */
	public static String getLogTimestamp()
	{
		return getTimestamp();
	}

	public static String getTimeStamp()
	{
		return getTimestamp();
	}

	public static String formatDate(Date date, String pattern)
	{
		return format(date, pattern);
	}

	/** As parse(String, String), in the locale and the default time zone. */
	public static Date parse(String text, String pattern, Locale locale)
	{
		return parse(text, pattern, locale, TimeZone.getDefault());
	}

	/** As parse(String, String): the default locale and time zone. */
	public static Date parseDate(String text, String pattern)
	{
		return parse(text, pattern);
	}

	/**
	 * The number of days of a month; month runs from 1 (January) to 12.
	 */
	public static int getDaysInMonth(int month, int year)
	{
		return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
