package com.ixdaria.vmhost;

/**
 * Thrown when a backup set index cannot be opened.
 */
public class IndexOpenException extends BfsException
{
	public IndexOpenException(String message)
	{
		super(message);
	}

	public IndexOpenException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
