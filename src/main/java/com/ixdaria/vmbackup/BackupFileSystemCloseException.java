package com.ixdaria.vmbackup;

/**
 * Thrown when a backup file system cannot be closed.
 */
public class BackupFileSystemCloseException extends BackupFileSystemException
{
	public BackupFileSystemCloseException(String message)
	{
		super(message);
	}

	public BackupFileSystemCloseException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
