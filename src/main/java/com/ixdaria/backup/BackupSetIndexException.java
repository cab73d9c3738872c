package com.ixdaria.backup;

/**
 * Thrown when the index of a backup set can't be read, written or walked.
 */
public class BackupSetIndexException extends Exception
{
	public BackupSetIndexException(String message)
	{
		super(message);
	}

	public BackupSetIndexException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
