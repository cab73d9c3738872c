package com.ixdaria.vmbackup;

import java.io.IOException;

/**
 * Thrown when a backup file system cannot be used.
 */
public class BackupFileSystemException extends IOException
{
	public BackupFileSystemException(String message)
	{
		super(message);
	}

	public BackupFileSystemException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
