package com.ixdaria.backup;

/**
 * Thrown when a backup step fails; it may carry the exception that made it fail.
 */
public class BackupException extends Exception
{
	public BackupException(String message)
	{
		super(message);
	}

	public BackupException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
