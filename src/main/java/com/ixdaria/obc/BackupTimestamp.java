package com.ixdaria.obc;

import java.util.Calendar;

/**
 * The time stamp a backup's folders are named by.
 */
public class BackupTimestamp
{
	/**
	 * The current time as yyyy-MM-dd-HH-mm-ss, the form BackupTask.currentTimestamp gives.
	 */
	public static final String current()
	{
		return DateUtil.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd-HH-mm-ss");
	}
}
