package com.ixdaria.obc;

/**
 * Each handled event only sets its LotusNotesBackup's stopped flag. Events not overridden keep
 * the base listener's behaviour.
 */
class CompletionListener2 extends AbstractLogListener
{
	private final LotusNotesBackup owner;

	CompletionListener2(LotusNotesBackup batchRunner)
	{
		this.owner = batchRunner;
	}

	public final void onFileStart(LogEvent event)
	{
		LotusNotesBackup.setStopped(owner, true);
	}

	public final void onFileEnd(LogEvent event)
	{
		LotusNotesBackup.setStopped(owner, true);
	}

	public final void onQuotaExceeded(LogEvent event)
	{
		LotusNotesBackup.setStopped(owner, true);
	}

	public final void onFileError(LogEvent event)
	{
		LotusNotesBackup.setStopped(owner, true);
	}
}
