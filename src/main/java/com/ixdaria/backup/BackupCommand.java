package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

/**
 * Base of the commands a backup job runs for its session; the session is null for a command made
 * without one.
 */
public class BackupCommand
{
	protected JobContext jobContext;

	/** The core messages the commands report with. */
	protected LocalizedResources messages = new LocalizedResources("ObcCoreRes");

	public BackupCommand()
	{
		this(null);
	}

	public BackupCommand(JobContext jobContext)
	{
		this.jobContext = jobContext;
	}
}
