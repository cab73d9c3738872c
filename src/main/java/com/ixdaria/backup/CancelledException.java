package com.ixdaria.backup;

/**
 * Thrown when the user cancels the job.
 */
public class CancelledException extends RuntimeException
{
	public CancelledException()
	{
		super();
	}
}
