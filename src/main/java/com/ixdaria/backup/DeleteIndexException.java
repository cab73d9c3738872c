package com.ixdaria.backup;

/**
 * Thrown when entries can't be deleted from the index.
 */
public class DeleteIndexException extends BackupSetIndexException
{
	public DeleteIndexException(String message)
	{
		super(message);
	}
}
