package com.ixdaria.vmhost;

/**
 * Whether the user stopped the running job: the job's thread is interrupted to stop it.
 */
public class AbortState
{
	public static boolean isAborted()
	{
		return Thread.currentThread().isInterrupted();
	}
}
