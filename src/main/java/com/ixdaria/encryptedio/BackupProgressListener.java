package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.afc.util.UtilEventListener;

/**
 * Passes what the utility classes report while a backup set task copies its files (for example a
 * file that could not be read) to the task's backup log.
 */
public class BackupProgressListener implements UtilEventListener
{
	private final BackupSetTask task;

	public BackupProgressListener(BackupSetTask task)
	{
		this.task = task;
	}

	public void onInfo(UtilEventObject e)
	{
		task.backupEvent.fireLogInfoEvent(e.getObject());
	}

	public void onWarning(UtilEventObject e)
	{
		task.backupEvent.fireLogWarnEvent(e.getObject());
	}

	public void onError(UtilEventObject e)
	{
		task.backupEvent.fireLogErrorEvent(e.getObject());
	}
}
