/*
 * A BackupException built from a message, optionally with the cause it wraps.
 */
package com.ixdaria.obc;

public class CommitException extends BackupException
{
	public CommitException(String message)
	{
		super(message);
	}

	public CommitException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
