package com.ixdaria.backup;

/**
 * Thrown when a file or resource can't be accessed.
 */
public class AccessException extends Exception
{
	public AccessException(String message)
	{
		super(message);
	}
}
