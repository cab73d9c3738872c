/*
 * Base checked exception for delta generation; the two-argument form joins both messages with a
 * space.
 */
package com.ixdaria.encryptedio;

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

	public DeltaException(String message, Throwable e)
	{
		super(message + " " + e.getMessage());
	}
}
