package com.ixdaria.vmhost;

/**
 * Thrown when a backup set cannot be used.
 */
public class BackupSetException extends RuntimeException
{
	public BackupSetException(String message)
	{
		super(message);
	}
}
