package com.ixdaria.backup;

/**
 * Thrown when the index of a backup set can't be read, written or walked; unchecked, as the link
 * parser throws it undeclared.
 */
public class BackupSetIndexException extends RuntimeException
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
