package com.ixdaria.obc.core;

/**
 * The debug switches and output of ObcLog with the further names the 006 classes use.
 */
public class AppLog extends ObcLog
{
	public static void debug(String szMessage)
	{
		log(szMessage);
	}

	public static void debugFor(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}

	public static void debugLine(String szLogID, Object oMessage)
	{
		log(szLogID, oMessage);
	}

	public static void logError(String szLogID, Object oMessage)
	{
		log(szLogID, oMessage);
	}

	public static void logProgress(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}
}
