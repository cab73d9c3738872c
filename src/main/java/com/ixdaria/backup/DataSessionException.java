package com.ixdaria.backup;

/**
 * Thrown when the database session of a backup can't be opened or used.
 */
public class DataSessionException extends Exception
{
	public DataSessionException(String message)
	{
		super(message);
	}
}
