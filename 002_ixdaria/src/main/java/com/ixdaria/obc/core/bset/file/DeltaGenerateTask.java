package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.FileTaskType;

/**
 * A delta generation task (job) that will generate delta file, based on a backup item.
 *
 */
class DeltaGenerateTask implements ManagedTask
{
	private final DeltaGenerateThread generator;
	private final BackupFile backupItem;

	DeltaGenerateTask(final DeltaGenerateThread generator, final BackupFile backupItem)
	{
		this.generator = generator;
		this.backupItem = backupItem;
	}

	public void run()
	{
		BackupFile previousFile = null;
		try
		{
			// May return null. Statistics are then left untouched, but the item is still marked
			// completed and stored.
			previousFile = DeltaGenerateThread.getOwner(generator).generateDeltaForFile(backupItem);

			// make sure the status is set to completed.
			backupItem.setStatus(FileTaskType.COMPLETED);

			// The status is set first, so the table receives the item already marked COMPLETED.
			DeltaGenerateThread.getOwner(generator).bfTable.addUpdate(backupItem);

			if (previousFile != null)
			{

				DeltaGenerateThread.getOwner(generator).statistics.addFile(backupItem, false,
						previousFile.getFileSize());
			}
		}
		catch (Exception ex)
		{
			String strErrorMsg =
					("[RequestGenerator.DeltaGenerateThrd.run]" + "[" +
							Thread.currentThread().getName() + "]" + " Unknown error " + ex.getMessage());
			// Failures are logged and not rethrown, so the delta group's executor keeps running.
			DeltaGenerateThread.getOwner(generator).backupEvent.fireLogErrorEvent(strErrorMsg);
		}
	}

	/**
	 * cancel. Allow for the cancel of generating delta file.
	 */
	public void cancel()
	{
		// Stops the owner's shared event manager, not only this task.
		DeltaGenerateThread.getOwner(generator).eventManager.fireInterrupt("");
	}
} // DeltaGenerateTask
