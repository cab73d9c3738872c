/*
 * A FileBackupExpt subclass built from a message, or from a message and the cause passed on with
 * it.
 */
package com.ixdaria.obc.core.bset.file;

public class BackupAbortException extends FileBackupExpt
{
	public BackupAbortException(String message)
	{
		super(message);
	}

	public BackupAbortException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
