package com.ixdaria.backup;

import com.ixdaria.obc.IdMapping;

/**
 * The debug output of IdMapping under the name these callers use.
 */
public class Log extends IdMapping
{
	public static final void debugTag(String szLogID, String szMessage)
	{
		debug(szLogID, szMessage);
	}

	public static final void debug(String szLogID, String szFunction, String szMessage)
	{
		debugMethod(szLogID, szFunction, szMessage);
	}
}
