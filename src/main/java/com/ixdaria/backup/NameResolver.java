package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.io.File;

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

	/**
	 * Whether the file is part of a system image: a file of a "Microsoft Windows System Backup"
	 * set under its "WindowsImageBackup" folder.
	 */
	public static boolean isSystemImage(String productType, File file)
	{
		return "Microsoft Windows System Backup".equals(productType)
			&& file.getPath().indexOf("WindowsImageBackup") >= 0;
	}

	/**
	 * The path of the file a restore of a system image leaves behind in the restore folder; null
	 * for other sets and for a system image whose restore leaves none.
	 */
	public static String getSystemImagePath(RestoreFileQueue queue, String productType)
	{
		return null;
	}
}
