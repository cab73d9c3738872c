/*
 * Cancels a BackupJobRunnable from log events: file end, file skip, file error and retry are
 * handled alike, marking the owner cancelled and then stopping the backup job with the owner's
 * context, messages and event. Every handler is synchronized on this listener, so concurrent
 * events run one at a time.
 */
package com.ixdaria.obc;

class StateChangeListener extends AbstractLogListener
{
	private final BackupJobRunnable owner;

	StateChangeListener(BackupJobRunnable owner)
	{
		this.owner = owner;
	}

	public final synchronized void onFileEnd(LogEvent logevent)
	{
		BackupJobRunnable.setCancelled( owner, true );
		BackupTask.stopBackupJob( owner.context, owner.messages, owner.event );
	}

	public final synchronized void onFileSkip(LogEvent logevent)
	{
		BackupJobRunnable.setCancelled( owner, true );
		BackupTask.stopBackupJob( owner.context, owner.messages, owner.event );
	}

	public final synchronized void onFileError(LogEvent logevent)
	{
		BackupJobRunnable.setCancelled( owner, true );
		BackupTask.stopBackupJob( owner.context, owner.messages, owner.event );
	}

	public final synchronized void onRetry(LogEvent logevent)
	{
		BackupJobRunnable.setCancelled( owner, true );
		BackupTask.stopBackupJob( owner.context, owner.messages, owner.event );
	}	
}
