package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: server stopped.
 */
public class ServerStoppedException extends LoginException
{
	public ServerStoppedException()
	{
		super();
	}
}
