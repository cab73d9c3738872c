package com.ixdaria.backup;

/**
 * Thrown when work on the index is stopped by the user.
 */
public class IndexInterruptedException extends Exception
{
	public IndexInterruptedException(String message)
	{
		super(message);
	}
}
