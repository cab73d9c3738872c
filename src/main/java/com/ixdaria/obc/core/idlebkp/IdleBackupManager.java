package com.ixdaria.obc.core.idlebkp;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;

import java.util.HashMap;

/**
 * The idle check of a CDP job whose set uploads only while the computer is inactive (on idle, at
 * login or at shutdown); one for each such set, kept until the job releases it.
 */
public class IdleBackupManager
{
	private static HashMap managers = new HashMap();

	private final BackupSet backupSet;

	private final BackupSetEvent event;

	private IdleBackupManager(BackupSet backupSet, BackupSetEvent event)
	{
		this.backupSet = backupSet;
		this.event = event;
	}

	/**
	 * The set's idle check, or null when the set uploads at any time.
	 */
	public static synchronized IdleBackupManager create(BackupSet backupSet, BackupSetEvent event)
	{
		if (!(backupSet.isUploadOnIdle() || backupSet.isUploadOnLogin() || backupSet.isUploadOnShutdown()))
		{
			return null;
		}
		IdleBackupManager manager = new IdleBackupManager(backupSet, event);
		managers.put(backupSet.getId(), manager);
		return manager;
	}

	public static synchronized IdleBackupManager recreate(BackupSet backupSet, BackupSetEvent event)
	{
		release(backupSet);
		return create(backupSet, event);
	}

	public static synchronized void release(BackupSet backupSet)
	{
		managers.remove(backupSet.getId());
	}

	public boolean isIdle()
	{
		return IdleBackupNative.isIdle();
	}
}
