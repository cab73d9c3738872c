/*
 * Overrides the onError and onStop callbacks of IpcControlThread to report errors and stop
 * requests to a BackupSetEvent listener. Both do nothing when that listener is null.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

public class BackupIpcThread extends IpcControlThread
{
	public BackupIpcThread(String driverId, File parentDir, String mutexName,
			BackupSetEvent event)
	{
		super(driverId, parentDir, mutexName);
		this.eventListener = event;
	}

	protected void onError(Throwable error)
	{
		if (this.eventListener != null)
			this.eventListener.fireLogErrorEvent("BackupIpcThread.init error: "
					+ error.toString() + " Message: " + error.getMessage());
	}

	protected void onStop()
	{
		if (this.eventListener == null) {
			return;
		}
		String sourceType = "";
		try {
			sourceType = readStopFile();
			// Only the exact text SCHEDULER counts as a scheduler stop. Any other content, or an
			// exception from readStopFile, falls through to a user interruption.
			if ("SCHEDULER".equals(sourceType)) {
				this.eventListener.fireInterruptedBySchedulerEvent(sourceType);
				return;
			}
		} catch (Throwable ex) {
			// anything else counts as an interruption by the user
		}
		this.eventListener.fireInterruptedByUserEvent(sourceType);
	}

	protected BackupSetEvent eventListener;

}
