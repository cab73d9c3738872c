package com.ixdaria.vmbackup;

/**
 * Thrown when a backup file system cannot be opened.
 */
public class BackupFileSystemOpenException extends BackupFileSystemException
{
	public BackupFileSystemOpenException(String message)
	{
		super(message);
	}

	public BackupFileSystemOpenException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
