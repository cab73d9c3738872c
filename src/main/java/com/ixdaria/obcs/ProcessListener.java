package com.ixdaria.obcs;

/**
 * Told of a child process's output lines and of its end; the methods do nothing unless overridden.
 */
public abstract class ProcessListener
{
	public void logInfo(ProcessOutput aMsg)
	{ }

	public void logError(ProcessOutput aMsg)
	{ }

	public void onFinished(ProcessOutput aMsg)
	{ }
}
