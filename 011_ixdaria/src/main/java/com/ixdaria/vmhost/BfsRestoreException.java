/*
 * BfsException for restore errors, carrying a message and optionally a chained cause.
 */
package com.ixdaria.vmhost;

public class BfsRestoreException extends BfsException
{

	public BfsRestoreException(String message)
	{
		super(message);
	}

	public BfsRestoreException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
