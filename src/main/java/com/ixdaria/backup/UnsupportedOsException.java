package com.ixdaria.backup;

/**
 * Thrown when a job needs another operating system (version) than this one.
 */
public class UnsupportedOsException extends Exception
{
	public UnsupportedOsException()
	{
		super();
	}

	public UnsupportedOsException(String message)
	{
		super(message);
	}
}
