package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the backup and decrypt commands that run on their own thread: keeps the event source of
 * the run and names each run by the time it starts.
 */
public abstract class AbstractBackupTask implements Runnable
{
	/** The time format of backup times and job tags, e.g. 2008-05-01-13-45-00. */
	public static final String BACKUP_TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss";

	protected BackupSetEvent backupSetEvent;

	public AbstractBackupTask()
	{
		this(null);
	}

	public AbstractBackupTask(BackupSetEvent backupSetEvent)
	{
		this.backupSetEvent = backupSetEvent;
	}

	/** The tag of a job started now. */
	public static String generateJobTag()
	{
		return new SimpleDateFormat(BACKUP_TIME_FORMAT).format(new Date());
	}

	/** The backup time of a run started now, in BACKUP_TIME_FORMAT. */
	protected String newBackupTime()
	{
		return generateJobTag();
	}
}
