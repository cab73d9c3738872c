/*
 * A checked exception with only a message, which callers must catch or declare.
 */
package com.ixdaria.obc.core.bset.file;

public class FileBackupStopped extends Exception
{
	public FileBackupStopped(String message)
	{
		super(message);
	}
}
