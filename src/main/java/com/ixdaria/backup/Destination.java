package com.ixdaria.backup;

import java.util.ArrayList;

/**
 * What a restore takes from a backup set: the set, the path the browsing stands at, the backup job
 * to restore from ("" for the latest), and the paths chosen for the restore (sent as S1, S2 ...)
 * and left out of it (D1, D2 ...).
 */
public class Destination
{
	private ObcConfig config;
	private BackupSetInfo setInfo;
	private String path = "";
	private String backupJobId = "";
	private ArrayList sources = new ArrayList();
	private ArrayList targets = new ArrayList();

	public Destination(ObcConfig config, BackupSetInfo setInfo)
	{
		this.config = config;
		this.setInfo = setInfo;
	}

	public final BackupSetInfo getSetInfo()
	{
		return setInfo;
	}

	public final String getBackupSetId()
	{
		return setInfo.getId();
	}

	public final String getType()
	{
		return setInfo.getType();
	}

	public final String getRootPath()
	{
		return path;
	}

	public final void setPath(String path)
	{
		this.path = path;
	}

	public final String getBackupJobId()
	{
		return backupJobId;
	}

	public final void setBackupJobId(String backupJobId)
	{
		this.backupJobId = backupJobId;
	}

	public final ArrayList getSources()
	{
		return sources;
	}

	public final ArrayList getTargets()
	{
		return targets;
	}
}
