package com.ixdaria.vmhost;

/**
 * Thrown when a job is stopped or fails.
 */
public class JobException extends Exception
{
	public JobException(String message)
	{
		super(message);
	}
}
