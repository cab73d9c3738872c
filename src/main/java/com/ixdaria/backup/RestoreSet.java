package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.util.ArrayList;

/**
 * The files of one backup set chosen for a restore, as the desktop's restore and decrypt jobs
 * and restore trees take them: the restore file set of the restore engine
 * (encryptedio.RestoreJob restores it). The desktop's restore job also reads from it the backup
 * set's folders and type, the sources selected (SourceItem) and where the files go ("" restores
 * them to where they were backed up from).
 */
public class RestoreSet extends RestoreFileSet
{
	private ArrayList selectedSources = new ArrayList();
	private ArrayList systemIds = new ArrayList();
	private String restoreLocation = "";
	private TargetSelection targetSelection;
	public RestoreSet(BackupContext context)
	{
		super(context);
	}

	public RestoreSet(BackupContext context, BackupSetEntry2 jobInfo)
	{
		super(context, jobInfo);
	}

	/**
	 * The backup set restored from, as the user's profile holds it; null without one.
	 */
	private BackupSet getBackupSet()
	{
		return context.getProfile() == null ? null : context.getProfile().getBackupSet(getJobName());
	}

	public String getBackupSetId()
	{
		return getJobName();
	}

	public String getId()
	{
		return getJobName();
	}

	public String getBackupSetName()
	{
		BackupSet backupSet = getBackupSet();
		return backupSet == null ? getJobName() : backupSet.getName();
	}

	public String getProductType()
	{
		return getType();
	}

	public String getExchangeVersion()
	{
		BackupSet backupSet = getBackupSet();
		return backupSet == null ? "" : backupSet.getExchangeVersion();
	}

	public File getTempDir()
	{
		BackupSet backupSet = getBackupSet();
		return backupSet == null ? context.getTempDir() : backupSet.getTempDir();
	}

	public File getWorkingDir()
	{
		BackupSet backupSet = getBackupSet();
		return backupSet == null ? context.getTempDir() : new File(backupSet.getWorkingDir());
	}

	public File getDebugDir()
	{
		return new File(getTempDir(), "debug");
	}

	public boolean isDirExist(File dir)
	{
		return dir.isDirectory();
	}

	public boolean isDirWritable(File dir)
	{
		return dir.canWrite();
	}

	public ArrayList getSelectedSources()
	{
		return selectedSources;
	}

	public void setSelectedSources(ArrayList selectedSources)
	{
		this.selectedSources = selectedSources;
	}

	/**
	 * The systems whose files the set holds, where it holds several (one folder each).
	 */
	public ArrayList getSystemIds()
	{
		return systemIds;
	}

	public boolean isSelectedPath(String path)
	{
		return isIncluded(path);
	}

	/**
	 * Whether a selected source can be restored here; an Exchange database is checked against the
	 * server by the job itself.
	 */
	public boolean isRestorable(SourceItem item)
	{
		return true;
	}

	public String getRestoreLocation()
	{
		return restoreLocation;
	}

	public void setRestoreLocation(String restoreLocation)
	{
		this.restoreLocation = (restoreLocation == null ? "" : restoreLocation);
	}

	public TargetSelection getTargetSelection()
	{
		return targetSelection;
	}

	public void setTargetSelection(TargetSelection targetSelection)
	{
		this.targetSelection = targetSelection;
	}
}
