package com.ixdaria.backup;

/**
 * Thrown when the index has no entry for the path and job asked for.
 */
public class EntryNotFoundException extends BackupSetIndexException
{
	public EntryNotFoundException(String message)
	{
		super(message);
	}
}
