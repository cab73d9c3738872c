/*
 * A BackupException that carries both the message and the underlying cause given to its
 * constructor.
 */
package com.ixdaria.obc;

public class KeyNotFoundException extends BackupException
{
	public KeyNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
