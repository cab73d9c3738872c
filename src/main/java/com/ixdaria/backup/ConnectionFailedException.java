package com.ixdaria.backup;

/**
 * Thrown when a connection to the server can't be made.
 */
public class ConnectionFailedException extends RuntimeException
{
	public ConnectionFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
