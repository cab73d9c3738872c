package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

/**
 * The IPC thread that watches a backup of another type running for the same set. Its running
 * status names the set that runs: the set's IPC key and its name (see buildStatus).
 */
public class OtherIpcThread extends BackupIpcThread
{
	private static final String SEPARATOR = "\t";

	public OtherIpcThread(String threadLabel, File ipcDir, BackupSetEvent eventDest)
	{
		super(threadLabel, ipcDir, "", eventDest);
	}

	/**
	 * The running status of a set's backup: its IPC key and its name.
	 */
	public static String buildStatus(String ipcKey, String backupSetName)
	{
		return ipcKey + SEPARATOR + backupSetName;
	}

	/**
	 * What a running status says to the set with the given key and name: nothing ("") when it is
	 * this set's own backup, BACKUP_SET_RUNNING_STATUS with the other set's name when another set
	 * runs, OTHER_BACKUP_TYPE_RUNNING_STATUS when a backup of another type runs.
	 */
	public static ChoiceItem parseStatus(String status, String ipcKey, String backupSetName)
	{
		if (status == null)
		{
			return new ChoiceItem("", backupSetName);
		}
		int i = status.indexOf(SEPARATOR);
		if (i < 0)
		{
			return new ChoiceItem("OTHER_BACKUP_TYPE_RUNNING_STATUS", status);
		}
		if (status.substring(0, i).equals(ipcKey))
		{
			return new ChoiceItem("", backupSetName);
		}
		return new ChoiceItem("BACKUP_SET_RUNNING_STATUS", status.substring(i + SEPARATOR.length()));
	}
}
