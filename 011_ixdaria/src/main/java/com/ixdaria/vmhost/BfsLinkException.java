/*
 * BfsException for link errors, carrying a message and optionally a chained cause.
 */
package com.ixdaria.vmhost;

public class BfsLinkException extends BfsException
{

	public BfsLinkException(String message)
	{
		super(message);
	}

	public BfsLinkException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
