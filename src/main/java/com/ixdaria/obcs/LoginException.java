package com.ixdaria.obcs;

/**
 * Thrown when the server refuses the login.
 */
public class LoginException extends Exception
{
	public LoginException()
	{
		super();
	}

	public LoginException(String message)
	{
		super(message);
	}
}
