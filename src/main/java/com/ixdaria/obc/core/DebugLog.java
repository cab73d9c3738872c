package com.ixdaria.obc.core;

/**
 * The debug switches and output of ObcLog under the name some 009, 010, 011 and 018 classes use.
 */
public class DebugLog extends ObcLog
{
	public static void print(String szLogID, Object oMessage)
	{
		log(szLogID, oMessage);
	}

	public static void logDebug(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}

	public static void logInfo(String szClass, String szMethod, Object oMessage)
	{
		info(szClass, szMethod, oMessage);
	}

	/**
	 * Writes the line to standard output whatever the debug switches say; callers check them.
	 */
	public static void println(String szMessage)
	{
		System.out.println(szMessage);
	}
}
