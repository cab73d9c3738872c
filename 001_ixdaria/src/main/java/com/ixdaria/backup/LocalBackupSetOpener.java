/*
 * Deletes a whole local backup set in one synchronous run() and records the outcome for
 * LocalBackupDeleteTask to poll. The set label is looked up in the constructor. run() opens the
 * set read-write with no key, deletes it, and puts one BSET result in either the success or the
 * failure list.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.io.File;
import java.util.ArrayList;

/**
 * <b>Opens the backup set in the local path specified and deletes it,
 *    recording the backup set as succeeded or failed.</b>
 */
public class LocalBackupSetOpener implements Runnable
{

	public LocalBackupSetOpener(LocalBackupDeleteTask owner, JobContext ctx, String backupSetDest, String bSetName, RestoreEvent progress)
	{
		this.owner = owner;
		successList = new ArrayList();
		failureList = new ArrayList();
		finished = false;
		// The set is opened from the parent directory of the given destination, under the given
		// set name.
		parentDirectory = new File(backupSetDest).getParent();
		backupSetName = bSetName;
		setLabel = LocalBackupSetLookup.find(ctx, backupSetDest, bSetName).getName();
	}

	public ArrayList getSuccessList()
	{
		return successList;
	}

	public ArrayList getFailureList()
	{
		return failureList;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void run()
	{
		BackupFileSystem reader = null;
		owner.eventDispatcher.addListener(owner.eventListener);
		try
		{
			reader = JobContext.backupSetFactory.open(parentDirectory,
					backupSetName,
					null,
					"rw",
					owner.eventDispatcher);
			reader.deleteBackupSet();
			this.successList.add(new DeleteResult(0L, setLabel, "", "", "BSET"));
		} catch (Exception ex)
		{
			// Any exception, from opening or deleting, records the set as failed with fail code 0,
			// the same as a success entry.
			this.failureList.add(new DeleteResult(0L, setLabel, "", "", "BSET"));
			if (LocalBackupDeleteTask.debugEnabled)
			{
				ex.printStackTrace();
			}
		} finally
		{
			if (reader != null)
			{
				try
				{
					JobContext.backupSetFactory.close(reader);
				} catch (Exception e)
				{
					if (LocalBackupDeleteTask.debugEnabled) e.printStackTrace();
				}
			}
			// finished is set only after the result entry is added, so a poll that sees it
			// finished also sees the result.
			this.finished = true;
			owner.eventDispatcher.removeListener(owner.eventListener);
		}
	}

	private String parentDirectory;

	private String backupSetName;

	private String setLabel;

	private ArrayList successList;

	private ArrayList failureList;

	private boolean finished;
	
	private final LocalBackupDeleteTask owner;

}
