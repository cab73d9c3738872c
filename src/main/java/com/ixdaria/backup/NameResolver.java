package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

/**
 * The resolver a "Microsoft Windows System Backup" set names (getResolverName), built once for
 * the set's job and handed to its upload step.
 */
public class NameResolver
{
	protected JobContext context;
	protected String resolverName;
	protected BackupSetInfo backupSet;

	public NameResolver(JobContext context, String resolverName, BackupSetInfo backupSet)
		throws BackupConfigException
	{
		this.context = context;
		this.resolverName = resolverName;
		this.backupSet = backupSet;
	}

	public String getResolverName()
	{
		return resolverName;
	}
}
