package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.backup.BackupSetBasic;
import com.ixdaria.backup.BackupSetException;
import com.ixdaria.backup.BackupSetFactory;
import com.ixdaria.backup.OpenIndexException;

/**
 * Factory that gives each backup set job its own FileStreamSource.
 */
public class FileBackupSetFactory extends BackupSetFactory
{
	/**
	 * <p>Constructor for the file backup set factory.
	 */
	public FileBackupSetFactory()
	{
		super(null, true);
	}

	/**
	 * <p>Factory creates the job source, namely {@link FileStreamSource}</p>
	 */
	protected BackupSetBasic createJob(String siteID, String backupSetID, String destination, String storageID, EventHandler jobEvent) throws BackupSetException, OpenIndexException
	{
		// A new source per call. Index or backup set failures propagate to the caller.
		return new FileStreamSource(siteID, backupSetID, destination, storageID, jobEvent);
	}

}
