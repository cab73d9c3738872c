package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login: client type incorrect.
 */
public class ClientTypeIncorrectException extends LoginException
{
	public ClientTypeIncorrectException()
	{
		super();
	}
}
