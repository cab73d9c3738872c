/*
 * BfsException for delta errors, carrying a message and optionally a chained cause.
 */
package com.ixdaria.vmhost;

public class BfsDeltaException extends BfsException
{

	public BfsDeltaException(String message)
	{
		super(message);
	}

	public BfsDeltaException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
