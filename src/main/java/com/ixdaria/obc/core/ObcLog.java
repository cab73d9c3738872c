/*
 * Widens CoreSettings' debug output to Object messages: each method turns its message into text
 * with String.valueOf and ends in CoreSettings' log, which prints only while a switch is on.
 * setDebug leaves CoreSettings' DEBUG and traceEnabled as they were, so output keeps going after
 * setDebug(false) if either was set.
 */
package com.ixdaria.obc.core;

/**
 * The debug switches and output of CoreSettings under the names its callers use. The switches
 * below follow one setting: setDebug turns them and debugMode on or off together.
 */
public class ObcLog extends CoreSettings
{
	/**
	 * These take debugMode's value when the class loads, so they start from the "debug" system
	 * property.
	 */
	public static boolean debug = debugMode;
	public static boolean debugEnabled = debugMode;
	public static boolean enabled = debugMode;
	public static boolean logger = debugMode;
	public static boolean VERBOSE = debugMode;
	public static boolean verbose = debugMode;

	public static void setDebug(boolean on)
	{
		debugMode = on;
		debug = on;
		debugEnabled = on;
		enabled = on;
		logger = on;
		VERBOSE = on;
		verbose = on;
	}

	public static void log(String szLogID, Object oMessage)
	{
		// String.valueOf turns a null message into "null" instead of failing.
		debug(szLogID, String.valueOf(oMessage));
	}

	public static void log(String szClass, String szMethod, Object oMessage)
	{
		// With debug on, log("A", "run", 5) prints "Debug: [A][run] 5".
		log(format(szClass, szMethod, String.valueOf(oMessage)));
	}

	public static void debug(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}

	public static void debugLog(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}

	public static void logMethod(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}

	public static void logDetail(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}

	public static void logDebug(String szMessage)
	{
		log(szMessage);
	}

	public static void info(String szLogID, Object oMessage)
	{
		log(szLogID, oMessage);
	}

	public static void info(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}

	/**
	 * Errors pass the same switches, so nothing is printed while they are off.
	 */
	public static void error(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}
}
