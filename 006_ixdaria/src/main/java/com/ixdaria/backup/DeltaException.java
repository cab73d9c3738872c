package com.ixdaria.backup;

public class DeltaException extends Exception
{
	public DeltaException()
	{
		super("Unspecified Delta Exception");
	}

	public DeltaException(String s)
	{
		super(s);
	}

	/**
	 * Keeps only the cause's message, appended after a space. A null cause throws
	 * NullPointerException.
	 */
	public DeltaException(String s, Throwable cause)
	{
		super(s + " " + cause.getMessage());
	}
}
