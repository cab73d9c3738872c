package com.ixdaria.obc;

import java.util.Date;

/**
 * Parse the timstamp of backup files.
 */
public class TimestampParser
{
	public final static Date parseTimestamp(BackupFile ent)
	{
		if (ent == null)
		{
			return null;
		}

		String strTimestamp = ent.getLastTime();
		long longTimestamp = 0L;
		Date date = null;

		if (strTimestamp == null || "".equals(strTimestamp))
		{
			return null;
		}

		try
		{
			longTimestamp = Long.parseLong(strTimestamp);
		}
		catch (Exception eProb)
		{
			return null;
		}

		// A 17-digit yyyyMMddHHmmssSSS string is above this bound. A shorter number such as
		// 1234567890123 falls below it and is read as epoch milliseconds.
		if (longTimestamp > 19700000000000000L)
		{
			// the timestamp is a string that describes a date and time up to millisecond
			date = DateUtil.parseDate(strTimestamp, "yyyyMMddHHmmssSSS");
		}

		// This also covers a 17-digit value that DateUtil cannot parse.
		if (date == null)
		{
			// the timestamp is a long number that describes the milliseconds from 19700101000000000
			date = new Date(longTimestamp);
		}

		return date;
	}

}
