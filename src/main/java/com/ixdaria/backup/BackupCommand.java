package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.io.IOException;

/**
 * Base of the commands a backup job runs for its session; the session is null for a command made
 * without one. The commands a job starts on a thread of their own override run.
 */
public class BackupCommand implements Runnable
{
	protected JobContext jobContext;

	/** The core messages the commands report with. */
	protected LocalizedResources messages = new LocalizedResources("ObcCoreRes");

	/** The job context the command's settings and folders come from (the session's). */
	protected JobContext userConfig;

	/** Whether the command traces what it does on the console. */
	protected boolean debug = Boolean.getBoolean("com.ixdaria.backup.BackupCommand.debug");

	public BackupCommand()
	{
		this(null);
	}

	public BackupCommand(JobContext jobContext)
	{
		this.jobContext = jobContext;
		this.userConfig = jobContext;
	}

	/**
	 * A plain command has nothing to run.
	 */
	public void run()
	{
	}

	/**
	 * Hook: what a command sets up before its job starts; nothing for a plain command.
	 */
	protected void initJob()
	{
	}

	/**
	 * Whether another process has asked the job to stop through its IPC folder (its stop file);
	 * the query then holds who asked, the first line of the file.
	 */
	protected boolean hasIpcRequest(BackupIpcThread ipcThread, ChoiceItem itemQuery)
	{
		String systemId;
		try
		{
			systemId = ipcThread.readStopStatus();
		}
		catch (IOException e)
		{
			return false;
		}
		itemQuery.setSystemId(systemId == null ? "" : systemId);
		return true;
	}
}
