package com.ixdaria.encryptedio;

/**
 * The local copy setting of a backup set: whether a copy of the backup is kept on a local drive,
 * and whether the backup goes there only and is not sent to the server.
 */
public class LocalCopySetting
{
	private final boolean enabled;
	private final boolean localOnly;

	public LocalCopySetting(boolean enabled, boolean localOnly)
	{
		this.enabled = enabled;
		this.localOnly = localOnly;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isLocalOnly()
	{
		return localOnly;
	}
}
