package com.ixdaria.obc;

import com.ixdaria.obc.core.AppLog;

/**
 * The debug switches and output of AppLog under the names the 016 obc classes use.
 */
public class BackupLogger extends AppLog
{
	public static void logValue(String szName, Object oValue)
	{
		log(szName, oValue);
	}

	public static void logDifference(String szBefore, String szAfter)
	{
		log(szBefore, szAfter);
	}

	/**
	 * Ends the debug output of a stopping service: what is written so far is flushed out.
	 */
	public static void shutdown()
	{
		System.out.flush();
	}
}
