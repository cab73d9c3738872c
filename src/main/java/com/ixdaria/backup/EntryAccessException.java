package com.ixdaria.backup;

/**
 * Thrown when an entry of the index can't be read.
 */
public class EntryAccessException extends BackupSetIndexException
{
	public EntryAccessException(String message)
	{
		super(message);
	}
}
