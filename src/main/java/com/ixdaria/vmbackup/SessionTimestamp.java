package com.ixdaria.vmbackup;

/**
 * The system settings as the cluster code reads them, with the name of this machine.
 */
public class SessionTimestamp extends SystemConfig
{
	/** The name of this machine, which the cluster calls are made from. */
	public static String current()
	{
		return getHostName();
	}
}
