package com.ixdaria.backup;

/**
 * The identity of the machine this client runs on; the platform flags come from PlatformFlags.
 */
public class MachineIdentity extends PlatformFlags
{
	/**
	 * @return the ID that tells this machine's backups apart from other machines' (its host name)
	 */
	public static final String getId()
	{
		return getHostName();
	}
}
