/*
 * A checked exception for delta failures; with a cause, only the cause's message is kept.
 */
package com.ixdaria.backup;

public class DeltaException extends Exception
{
	public DeltaException()
	{
		super("Unspecified Delta Exception");
	}

	public DeltaException(String message)
	{
		super(message);
	}

	public DeltaException(String message, Throwable cause)
	{
		// The cause is not chained, and a null cause throws NullPointerException here.
		super(message + " " + cause.getMessage());
	}
}
