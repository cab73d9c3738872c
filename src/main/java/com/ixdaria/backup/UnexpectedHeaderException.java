package com.ixdaria.backup;

/**
 * Thrown when a file does not start with the header expected.
 */
public class UnexpectedHeaderException extends Exception
{
	public UnexpectedHeaderException(String message)
	{
		super(message);
	}
}
