package com.ixdaria.backup;

/**
 * Thrown when the storage of a backup set can't be used.
 */
public class StorageException extends Exception
{
	public StorageException(String message)
	{
		super(message);
	}
}
