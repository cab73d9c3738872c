package com.ixdaria.obc.ui;

import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.BackupSetInfo;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * The backup sets the main frame works on: those of the logged-in user's profile, and the ones
 * it has scheduled this session.
 */
public class UploadBase
{
	private static final ArrayList scheduled = new ArrayList();

	/**
	 * Null before a profile is loaded.
	 */
	public static ArrayList getBackupSets()
	{
		AccountInfo profile = ProfileHandler.getUserProfile();
		return (profile == null) ? null : profile.getBackupSets();
	}

	public static void setBackupSets(ArrayList backupSets)
	{
		AccountInfo profile = ProfileHandler.getUserProfile();
		if (profile != null)
		{
			profile.setBackupSets(backupSets);
		}
	}

	/**
	 * Null when there is no set at that index.
	 */
	public static BackupSetInfo getBackupSet(int index)
	{
		ArrayList backupSets = getBackupSets();
		if (backupSets == null || index < 0 || index >= backupSets.size())
		{
			return null;
		}
		return (BackupSetInfo) backupSets.get(index);
	}

	/**
	 * The virtual machines the VMware sets back up, one for each source.
	 */
	public static int getVMwareVmCount()
	{
		return countSources("VMware Virtualization");
	}

	public static int getHyperVVmCount()
	{
		return countSources("Microsoft Windows Virtualization");
	}

	private static int countSources(String type)
	{
		ArrayList backupSets = getBackupSets();
		int count = 0;
		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			BackupSetInfo bs = (BackupSetInfo) backupSets.get(i);
			if (type.equals(bs.getType()))
			{
				count += bs.getBackupSources().size();
			}
		}
		return count;
	}

	/**
	 * Takes the set into this session's schedule; with replace, a set of the same id scheduled
	 * before gives way to it.
	 */
	public static synchronized void scheduleBackup(Frame owner, BackupSetInfo bs, boolean replace)
	{
		for (int i = 0; i < scheduled.size(); i++)
		{
			if (((BackupSetInfo) scheduled.get(i)).getId().equals(bs.getId()))
			{
				if (!replace)
				{
					return;
				}
				scheduled.remove(i--);
			}
		}
		scheduled.add(bs);
	}

	/**
	 * A set is ready once it is scheduled and enabled.
	 */
	public static synchronized boolean isBackupReady(BackupSetInfo bs)
	{
		return bs != null && scheduled.contains(bs) && bs.isEnabled();
	}

	public static boolean isBackupRunning(BackupSetInfo bs)
	{
		return bs != null && bs.isInProgress();
	}
}
