package com.ixdaria.obc;

import java.util.TimeZone;

/**
 * The date helpers of com.ixdaria.afc.util.DateFormatter under the names the 016 obc classes use.
 */
public class DateFormatter extends com.ixdaria.afc.util.DateFormatter
{
	/** The current time as a trace line prefix; see getTimestamp. */
	public static String formatNow()
	{
		return getTimestamp();
	}

	/** The zone's ID, e.g. "Asia/Hong_Kong". */
	public static String formatTimeZone(TimeZone timeZone)
	{
		return timeZone.getID();
	}
}
