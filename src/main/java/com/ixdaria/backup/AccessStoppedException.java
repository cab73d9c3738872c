package com.ixdaria.backup;

/**
 * Thrown when an access is asked of an access manager that has been stopped.
 */
public class AccessStoppedException extends Exception
{
	public AccessStoppedException(String message)
	{
		super(message);
	}
}
