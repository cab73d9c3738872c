package com.ixdaria.obc.ui;

import com.ixdaria.obc.core.BackupContext;

/**
 * Gives the windows the current backup context.
 */
public class AppContext
{
	public static BackupContext getBackupContext()
	{
		return BackupContext.getInstance();
	}

	public static BackupContext getContext()
	{
		return BackupContext.getInstance();
	}

	public static BackupContext getInstance()
	{
		return BackupContext.getInstance();
	}

	public static boolean isObm()
	{
		return BackupContext.getInstance().isObm();
	}

	public static boolean isOBM()
	{
		return isObm();
	}
}
