package com.ixdaria.vmhost;

/**
 * Thrown when a backup set cannot be used.
 */
public class BackupSetException extends Exception
{
	public BackupSetException(String message)
	{
		super(message);
	}
}
