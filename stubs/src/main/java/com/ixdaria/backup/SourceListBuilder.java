package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.util.ArrayList;

/**
 * Stands in for the listing of an Exchange server's items under a selected source (storage
 * groups, databases), which the Exchange management library gives on Windows only: it ends with
 * the library's load error.
 */
public class SourceListBuilder
{
	public static ArrayList list(JobContext userConfig, String fullPath, String virtualPath, String backupSetId,
		String backupSetName, String systemId) throws BackupException
	{
		throw new BackupException("[SourceListBuilder.list] Exchange management library not available on " + System.getProperty("os.name"));
	}
}
