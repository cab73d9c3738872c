package com.ixdaria.obc.ui;

/**
 * The storage quotas of the logged-in user's profile that the backup source panels check.
 */
public class StorageQuota
{
	/**
	 * The number of VMware virtual machines the user may back up; 0 when no profile is loaded.
	 */
	public static int getVmQuota()
	{
		return ProfileHandler.getVMwareQuota();
	}

	/**
	 * The number of Hyper-V virtual machines the user may back up; 0 when no profile is loaded.
	 */
	public static int getMsVmQuota()
	{
		return ProfileHandler.getHyperVQuota();
	}
}
