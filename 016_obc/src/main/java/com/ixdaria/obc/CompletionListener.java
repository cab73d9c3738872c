package com.ixdaria.obc;

/**
 * Marks the owning panel as finished when the event arrives
 */
class CompletionListener extends LogEventAdapter
{
	private final BackupProgressPanel owner;

	CompletionListener(BackupProgressPanel owner)
	{
		this.owner = owner;
	}

	/**
	 * Any done event marks the panel finished, whatever its content.
	 */
	public final void onDone(LogEvent e)
	{
		BackupProgressPanel.setFinished(owner, true);
	}
}
