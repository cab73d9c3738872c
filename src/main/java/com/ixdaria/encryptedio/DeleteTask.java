package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.vmhost.BackupFileInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes a whole backup set from a local copy destination: the set's file system under the
 * destination's "files" folder (the folder a decrypt lists the sets of) is opened and cleared.
 * The set is reported as one "BSET" entry, among the deleted ones, or among the failed ones when
 * it could not be deleted.
 */
class DeleteTask implements Runnable
{
	private final FileDeleteTask owner;

	private final String filesPath;

	private final String backupSetId;

	private final ArrayList files = new ArrayList();

	private final ArrayList dirs = new ArrayList();

	private volatile boolean done = false;

	DeleteTask(FileDeleteTask owner, BackupContext context, String filesPath, String backupSetId, EventDispatcher listener)
	{
		this.owner = owner;
		this.filesPath = filesPath;
		this.backupSetId = backupSetId;
	}

	public void run()
	{
		BackupFileInfo entry = new BackupFileInfo(0L, backupSetId, "", "", "BSET");
		try
		{
			BackupFileSystem2 store = (BackupFileSystem2) BackupContext.fileStoreManager.open(new File(filesPath).getParent(), backupSetId, "", "rw",
				FileDeleteTask.getEventSource(owner));
			try
			{
				store.clearFileSystem();
			}
			finally
			{
				BackupContext.fileStoreManager.close(store);
			}
			files.add(entry);
		}
		catch (Exception e)
		{
			if (FileDeleteTask.isDebugEnabled())
				e.printStackTrace();
			FileDeleteTask.getLogWriter(owner).logError(String.valueOf(e.getMessage()));
			dirs.add(entry);
		}
		finally
		{
			done = true;
		}
	}

	/** The entries deleted so far. */
	public ArrayList getFiles()
	{
		return files;
	}

	/** The entries that could not be deleted. */
	public ArrayList getDirs()
	{
		return dirs;
	}

	public boolean isDone()
	{
		return done;
	}
}
