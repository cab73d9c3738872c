package com.ixdaria.obc.core;

/**
 * The debug switches and output of ObcLog under the name SeedBackupTask uses.
 */
public class DebugTrace extends ObcLog
{
	public static void traceDetail(String szClass, String szMethod, Object oMessage)
	{
		log(szClass, szMethod, oMessage);
	}
}
