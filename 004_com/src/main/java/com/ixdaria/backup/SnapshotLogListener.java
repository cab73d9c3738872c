/*
 * Reports snapshot events on standard output and halts the owner's monitoring. Log, warning and
 * check-start events print the event text, or an exception's message. Backup, restore, check-end
 * and clean events print messages looked up or formatted from the owner's resources. Any file
 * start, end, skip or error stops both updaters and marks the owner stopped.
 */
package com.ixdaria.backup;

import java.io.File;

class SnapshotLogListener extends LogEventAdapter
{
	private final BackupMonitorOwner owner;

	SnapshotLogListener(BackupMonitorOwner owner)
	{
		this.owner = owner;
	}

	public final void doLogInfo(ValueEvent evt)
	{
		System.out.println(evt.toString());
	}

	public final void doLogWarn(ValueEvent evt)
	{
		System.out.println(evt.toString());
	}

	public final void doLogError(ValueEvent evt)
	{
		Object obj = evt.getValue();
		// An exception value prints only its getMessage result, which can be null. Any other value
		// prints the event's text.
		String err = (obj instanceof Exception) ?
				((Exception)obj).getMessage() :
				evt.toString();
		System.out.println(err);
	}

	public final void onCheckStart(ValueEvent evt)
	{
		Object obj = evt.getValue();
		String err = (obj instanceof Exception) ?
				((Exception)obj).getMessage() :
				evt.toString();
		System.out.println(err);
	}

	public final void onFileStart(ValueEvent evt)
	{
		// All four file handlers run these same three steps, so the first file event to arrive
		// stops the monitor.
		BackupMonitorOwner.getStatusUpdater(owner).stop();
		BackupMonitorOwner.getProgressUpdater(owner).stop();
		BackupMonitorOwner.setStopped(owner, true);
	}

	public final void onFileEnd(ValueEvent evt)
	{
		BackupMonitorOwner.getStatusUpdater(owner).stop();
		BackupMonitorOwner.getProgressUpdater(owner).stop();
		BackupMonitorOwner.setStopped(owner, true);
	}

	public final void onFileSkipped(ValueEvent evt)
	{
		BackupMonitorOwner.getStatusUpdater(owner).stop();
		BackupMonitorOwner.getProgressUpdater(owner).stop();
		BackupMonitorOwner.setStopped(owner, true);
	}

	public final void onFileError(ValueEvent evt)
	{
		BackupMonitorOwner.getStatusUpdater(owner).stop();
		BackupMonitorOwner.getProgressUpdater(owner).stop();
		BackupMonitorOwner.setStopped(owner, true);
	}

	public final void onWarning(ValueEvent evt)
	{
		String msg = evt.toString();
		System.out.println(msg);
	}

	public final void onBackupStart(ValueEvent evt)
	{
		System.out.println(BackupMonitorOwner.getResources(owner).getMessage("SC_SNAPSHOT_START"));
	}

	public final void onBackupEnd(ValueEvent evt)
	{
		System.out.println(BackupMonitorOwner.getResources(owner).getMessage("SC_SNAPSHOT_CREATED"));
	}

	public final void onRestoreStart(ValueEvent evt)
	{
		String volumeID = evt.toString();
		// The event text is a volume id. The snapshot manager maps it to a volume name, and a file
		// separator is appended before formatting.
		String volumeName = BackupMonitorOwner.getSnapshotManager(owner).getIDToVolume(volumeID)+File.separator;
		System.out.println(BackupMonitorOwner.getResources(owner).formatMessage("SC_SNAPSHOT_DELETE", volumeName));
	}

	public final void onRestoreEnd(ValueEvent evt)
	{
		System.out.println(BackupMonitorOwner.getResources(owner).formatMessage("SC_VOL_INVALID", evt.toString()));
	}

	public final void onCheckEnd(ValueEvent evt)
	{
		System.out.println(BackupMonitorOwner.getResources(owner).formatMessage("SC_VOL_INVALID", evt.toString()));
	}

	public final void onCleanStart(ValueEvent evt)
	{
		String scanInterval = evt.toString();
		// An empty interval becomes 60000 milliseconds. Integer division by 1000 gives seconds, so
		// 60000 prints 60 and 1500 prints 1. Non-numeric text makes parseInt throw
		// NumberFormatException.
		if (("").equals(scanInterval) || scanInterval.equals((String)null)) scanInterval = "60000";
		System.out.println(BackupMonitorOwner.getResources(owner).formatMessage("SC_RETRY_MSG", Integer.toString(Integer.parseInt(scanInterval)/1000)));
	}
}
