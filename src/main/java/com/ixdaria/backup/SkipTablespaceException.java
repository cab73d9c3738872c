package com.ixdaria.backup;

/**
 * Thrown when a tablespace is to be left out of the backup.
 */
public class SkipTablespaceException extends Exception
{
	public SkipTablespaceException(String message)
	{
		super(message);
	}
}
