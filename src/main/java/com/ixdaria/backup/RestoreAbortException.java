package com.ixdaria.backup;

/**
 * Thrown when the user stops a restore.
 */
public class RestoreAbortException extends Exception
{
	public RestoreAbortException(String message)
	{
		super(message);
	}
}
