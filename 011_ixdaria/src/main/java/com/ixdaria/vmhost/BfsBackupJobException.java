/*
 * BfsException for backup-job errors, built from a message and optionally a chained cause.
 */
package com.ixdaria.vmhost;

public class BfsBackupJobException extends BfsException
{

	public BfsBackupJobException(String message)
	{
		super(message);
	}

	public BfsBackupJobException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
