package com.ixdaria.backup;

/**
 * Thrown when an index file is damaged.
 */
public class IndexFileException extends BackupSetIndexException
{
	public IndexFileException(String message)
	{
		super(message);
	}
}
