package com.ixdaria.obc.core;

/**
 * Debug switches of the client and the debug output they let through. The start class turns
 * debugMode on with --debug; the other switches follow the "debug" system property.
 */
public class CoreSettings
{
	public static boolean debugMode = "true".equalsIgnoreCase(System.getProperty("debug"));
	public static boolean DEBUG = debugMode;
	public static boolean traceEnabled = debugMode;

	private static boolean isOn()
	{
		return debugMode || DEBUG || traceEnabled;
	}

	public static String format(String szClass, String szMethod, String szMessage)
	{
		return "[" + szClass + "][" + szMethod + "] " + szMessage;
	}

	public static void log(String szMessage)
	{
		if (isOn())
		{
			System.out.println("Debug: " + szMessage);
		}
	}

	public static void debug(String szLogID, String szMessage)
	{
		log("[" + szLogID + "] " + szMessage);
	}

	public static void trace(String szLogID, String szMessage)
	{
		debug(szLogID, szMessage);
	}

	public static void trace(String szClass, String szMethod, String szMessage)
	{
		log(format(szClass, szMethod, szMessage));
	}

	public static void logInfo(String szLogID, String szMessage)
	{
		System.out.println("[" + szLogID + "] " + szMessage);
	}
}
