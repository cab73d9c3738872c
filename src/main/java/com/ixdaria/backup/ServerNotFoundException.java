package com.ixdaria.backup;

/**
 * Thrown when no backup server can be found for the user.
 */
public class ServerNotFoundException extends ProfileException
{
	public ServerNotFoundException()
	{
		super();
	}

	public ServerNotFoundException(String message)
	{
		super(message);
	}
}
