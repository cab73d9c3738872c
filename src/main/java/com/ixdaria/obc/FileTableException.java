package com.ixdaria.obc;

/**
 * A file table that cannot be opened or read: the file table failure BackupException stands for.
 */
public class FileTableException extends BackupException
{
	public FileTableException(String message)
	{
		super(message);
	}
}
