package com.ixdaria.vmhost;

/**
 * Thrown when a backup record cannot be parsed or written.
 */
public class BackupException extends RuntimeException
{
	public BackupException(String message)
	{
		super(message);
	}

	public BackupException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
