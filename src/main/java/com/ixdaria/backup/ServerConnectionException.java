package com.ixdaria.backup;

/**
 * Thrown when the backup server can't be reached.
 */
public class ServerConnectionException extends Exception
{
	public ServerConnectionException(String message)
	{
		super(message);
	}
}
