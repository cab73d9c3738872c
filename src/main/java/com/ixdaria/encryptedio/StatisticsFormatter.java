package com.ixdaria.encryptedio;

/**
 * Formats the figures a progress dialog shows.
 */
public class StatisticsFormatter
{
	/**
	 * A time span in whole seconds as hours, minutes and seconds, e.g. 3725 gives "01:02:05";
	 * hours go past 99 as they need.
	 */
	public static String formatDuration(long seconds)
	{
		long hours = seconds / 3600L;
		long minutes = (seconds % 3600L) / 60L;
		long secs = seconds % 60L;
		return String.format("%02d:%02d:%02d", hours, minutes, secs);
	}
}
