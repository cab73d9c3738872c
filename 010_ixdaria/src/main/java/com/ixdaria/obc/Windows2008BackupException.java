/*
 * Signals a failure of Windows Server 2008 system backup, with a default message, and passes its
 * message and cause to ShadowProtectException.
 */
package com.ixdaria.obc;

/**
 * Exception for MS Windows Server 2008 System Backup
 * 
 */
public class Windows2008BackupException extends ShadowProtectException
{
	public Windows2008BackupException()
	{
		this("Only Windows 2008 are supported for MS Windows Server 2008 System Backup");
	}

	public Windows2008BackupException(String message)
	{
		super(message);
	}

	public Windows2008BackupException(String first, Throwable second)
	{
		super(first, second);
	}

}
