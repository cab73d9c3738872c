package com.ixdaria.backup;

import java.io.IOException;

/**
 * Thrown when a backup step fails; it may carry the exception that made it fail. An I/O failure
 * of the step, as callers that read and encrypt files declare it.
 */
public class BackupException extends IOException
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
