package com.ixdaria.obc;

import java.util.Date;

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
}
