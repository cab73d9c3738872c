package com.ixdaria.encryptedio;

/**
 * Base of the restore commands. isRestoreEnabled tells whether a thread has asked the running
 * restore to stop; a restore request is then not sent.
 */
public class RestoreJob
{
	private static volatile boolean stopRequested = false;

	public static boolean isRestoreEnabled()
	{
		return stopRequested;
	}
}
