/*
 * A checked exception with a message, optionally wrapping the throwable that caused it.
 */
package com.ixdaria.obc;

public class IndexException extends Exception
{
	public IndexException(String message)
	{
		super(message);
	}

	public IndexException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
