package com.ixdaria.obc.ui;

import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;

/**
 * Notes whether the spool step of a backup was interrupted, so that the upload step after it is
 * skipped. BackupSetEvent delivers its interrupted-by-system, -user, -running, -quota and
 * -scheduler events through onFileStart, onFileEnd, onRetry, onFileSkip and onFileError.
 */
class SpoolInterruptListener extends AbstractLogListener
{
	private volatile boolean interrupted = false;

	public boolean isInterrupted()
	{
		return interrupted;
	}

	public void onFileStart(LogEvent event)
	{
		interrupted = true;
	}

	public void onFileEnd(LogEvent event)
	{
		interrupted = true;
	}

	public void onRetry(LogEvent event)
	{
		interrupted = true;
	}

	public void onFileSkip(LogEvent event)
	{
		interrupted = true;
	}

	public void onFileError(LogEvent event)
	{
		interrupted = true;
	}
}
