package com.ixdaria.obc.ui;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;

/**
 * Gives the windows the current backup context: in the desktop client, the engine's context of
 * the job context it was started with.
 */
public class AppContext
{
	private static BackupContext current()
	{
		JobContext jobContext = ProductContext.getJobContext();
		return jobContext != null ? jobContext.getBackupContext() : BackupContext.getInstance();
	}

	public static BackupContext getBackupContext()
	{
		return current();
	}

	public static BackupContext getContext()
	{
		return current();
	}

	public static BackupContext getInstance()
	{
		return current();
	}

	public static boolean isObm()
	{
		return current().isObm();
	}

	public static boolean isOBM()
	{
		return isObm();
	}
}
