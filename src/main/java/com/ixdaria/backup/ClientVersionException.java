package com.ixdaria.backup;

/**
 * Thrown when the server does not accept this client version.
 */
public class ClientVersionException extends ProfileException
{
	public ClientVersionException()
	{
		super();
	}

	public ClientVersionException(String message)
	{
		super(message);
	}
}
