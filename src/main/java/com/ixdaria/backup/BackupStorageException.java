package com.ixdaria.backup;

/**
 * Thrown when the storage a backup writes to can't be used.
 */
public class BackupStorageException extends Exception
{
	public BackupStorageException(String message)
	{
		super(message);
	}
}
