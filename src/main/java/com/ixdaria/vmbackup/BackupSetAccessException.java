package com.ixdaria.vmbackup;

import java.io.IOException;

/**
 * Thrown when a backup set cannot be accessed.
 */
public class BackupSetAccessException extends IOException
{
	public BackupSetAccessException(String message)
	{
		super(message);
	}
}
