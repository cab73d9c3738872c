package com.ixdaria.backup;

/**
 * Thrown when an index file can't be opened.
 */
public class OpenIndexException extends Exception
{
	public OpenIndexException(String message)
	{
		super(message);
	}

	public OpenIndexException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
