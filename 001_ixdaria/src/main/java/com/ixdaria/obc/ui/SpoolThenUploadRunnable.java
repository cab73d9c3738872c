/*
 * Runs a spool task and then an upload task back to back on the calling thread, consulting a
 * SpoolInterruptListener in between.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.BackupTask;

class SpoolThenUploadRunnable
		implements Runnable
{
	private final BackupTask spoolCommand;
	private final SpoolInterruptListener spoolInterruptListener;
	private final BackupTask uploadCommand;

	SpoolThenUploadRunnable(BackupTask spoolCommand, SpoolInterruptListener spoolInterruptListener, BackupTask uploadCommand)
	{
		this.spoolCommand = spoolCommand;
		this.spoolInterruptListener = spoolInterruptListener;
		this.uploadCommand = uploadCommand;
	}


	public void run()
	{
		// run is invoked directly, not on a new thread, so upload cannot start before spooling
		// returns; an exception from the spool task ends run before the upload.
		this.spoolCommand.run();
		// the upload step is skipped when the spool step was interrupted
		if (!this.spoolInterruptListener.isInterrupted()) {
			this.uploadCommand.run();
		}
	}
}
